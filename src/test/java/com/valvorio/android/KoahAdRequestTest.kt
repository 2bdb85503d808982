/*
 * Tests Koah's ad-request API against a local ad server built fresh for each test. They cover the
 * request body, fill and no-fill results, the per-key result cache with its expiry and size limit,
 * shared and cancelled prefetches, the deprecated overloads, the conversation and AdMob calls, and
 * tracking. Each test routes a server path to a canned answer, calls Koah, then reads or counts
 * the requests the server recorded. setUp starts Koah with debug logging so the logger can be
 * inspected, and tearDown uninstalls the instance before closing the server.
 */
package com.valvorio.android

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class KoahAdRequestTest {
    private lateinit var server: AdServer
    private lateinit var koah: Koah

    @Before
    fun setUp() {
        server = AdServer()
        // Debug must be on because one test reads koah.logger.logs, and with debug off the logger
        // keeps nothing.
        koah = startKoah(server, debug = true)
    }

    @After
    fun tearDown() {
        // Uninstalling first means the next test's startKoah installs a new instance instead of
        // being ignored as a second initialization.
        Koah.installForTesting(null)
        server.close()
    }

    /**
     * Startup also sends init and client-info calls, so only the ad-request path is counted.
     */
    private fun adRequests() = server.requests.count { it.path == "/ad_requests" }

    @Test
    fun requestAdSendsTheContextAndReturnsTheFill() = runBlocking {
        // card_image is the format the canned fill reports, and the expected results read it back.
        server.json("/ad_requests", adJson(format = "card_image"))
        val result = koah.requestAd(
            KoahAdContext.Article("Best trail shoes", "Reviews", about = "running"),
            dimensions = KoahDimensions(320, 250),
            cacheKey = "a1",
            experimentTag = "exp-7",
            slot = "feed-top",
        )
        assertEquals(KoahAdResult(filled = true, fromCache = false, format = "card_image"), result)
        // The body holds the typed context, the dimensions renamed to maxWidth and maxHeight, all
        // four formats as supportedFormats, the experiment tag and the slot; cacheKey stays on the
        // client and is not sent.
        val body = server.bodies("/ad_requests").single()
        assertEquals(
            """{"context":{"type":"article","title":"Best trail shoes","content":"Reviews","about":"running"},""" +
                """"dimensions":{"maxWidth":320,"maxHeight":250},"supportedFormats":["card_text","card_image","poll","expandable"],""" +
                """"experimentTag":"exp-7","slot":"feed-top"}""",
            body,
        )
        // A second call under key a1 is answered from the cache even with a different context, so
        // the server still sees one ad request.
        assertEquals(KoahAdResult(filled = true, fromCache = true, format = "card_image"), koah.requestAd(KoahAdContext.Static, cacheKey = "a1"))
        assertEquals(1, adRequests())
    }

    @Test
    fun noFillAnswersAreNotFilledAndSlotTooSmallIsLogged() = runBlocking {
        // A 204 with no body is the plain no-fill case.
        server.routes["/ad_requests"] = { MockResponse().setResponseCode(204) }
        assertFalse(koah.requestAd(KoahAdContext.Static).filled)
        // A body with only a query id and the demo flag carries no ad, so it also counts as no
        // fill.
        server.json("/ad_requests", """{"query_external_id":"q9","demo":true}""")
        assertFalse(koah.requestAd(KoahAdContext.Static).filled)
        server.json("/ad_requests", """{"code":"slot_too_small"}""", code = 422)
        assertFalse(koah.requestAd(KoahAdContext.Static, KoahDimensions(100, 50)).filled)
        // The slot_too_small code makes Koah log the dimensions it sent, in the form maxWidth=100,
        // maxHeight=50.
        assertTrue(koah.logger.logs.any { it.message.contains("dimensions(maxWidth=100, maxHeight=50) as too small") })
        // Any other 422 code must not log the dimensions, so maxWidth=90 never appears.
        server.json("/ad_requests", """{"code":"other"}""", code = 422)
        koah.requestAd(KoahAdContext.Static, KoahDimensions(90, 40))
        assertFalse(koah.logger.logs.any { it.message.contains("maxWidth=90") })
    }

    @Test
    fun noFillIsCachedAndExpiredFillsAreFetchedAgain() = runBlocking {
        // No-fill answers are cached per key like fills, so the repeat for key n comes back with
        // fromCache true.
        server.routes["/ad_requests"] = { MockResponse().setResponseCode(204) }
        assertEquals(KoahAdResult(filled = false, fromCache = false), koah.requestAd(KoahAdContext.Static, cacheKey = "n"))
        assertEquals(KoahAdResult(filled = false, fromCache = true), koah.requestAd(KoahAdContext.Static, cacheKey = "n"))

        // An expires_at in the past makes the cached fill stale, so the next call for key e goes
        // to the network again.
        server.json("/ad_requests", adJson(extra = ""","expires_at":"2001-01-01T00:00:00Z""""))
        koah.requestAd(KoahAdContext.Static, cacheKey = "e")
        assertFalse(koah.requestAd(KoahAdContext.Static, cacheKey = "e").fromCache)
        // Three requests: one for n and two for e. The repeat for n came from the cache.
        assertEquals(3, adRequests())
        // clearCache also drops the cached no-fill, so key n is fetched again and the count
        // reaches 4.
        koah.clearCache()
        koah.requestAd(KoahAdContext.Static, cacheKey = "n")
        assertEquals(4, adRequests())
    }

    /**
     * parseExpiresAtMs turns an ISO instant with or without fractional seconds into epoch
     * milliseconds, and gives null for free text or a blank string.
     */
    @Test
    fun expiresAtParsesBothFormatsAndRejectsOthers() {
        assertEquals(978307200000L, parseExpiresAtMs("2001-01-01T00:00:00Z"))
        // The .250 fraction adds exactly 250 ms to the whole-second value.
        assertEquals(978307200250L, parseExpiresAtMs("2001-01-01T00:00:00.250Z"))
        assertNull(parseExpiresAtMs("next tuesday"))
        assertNull(parseExpiresAtMs(" "))
    }

    @Test
    fun cacheEvictsTheOldestEntryPastFiveHundred() = runBlocking {
        server.routes["/ad_requests"] = { MockResponse().setResponseCode(204) }
        // 0..500 makes 501 distinct keys, one more than the 500-entry limit.
        for (i in 0..500) koah.requestAd(KoahAdContext.Static, cacheKey = "k$i")
        // Only the oldest key, k0, is evicted. k1 and the newest key, k500, stay.
        assertNull(koah.peekCacheEntry("k0"))
        // A cached no-fill is the shared NoFill object, so assertSame holds.
        assertSame(AdFetchResult.NoFill, koah.peekCacheEntry("k1"))
        assertSame(AdFetchResult.NoFill, koah.peekCacheEntry("k500"))
    }

    @Test
    fun prefetchSharesOneRequestAndCancelLeavesNothingCached() = runBlocking {
        val release = CountDownLatch(1)
        // The handler blocks until the latch opens, which keeps the first prefetch in flight while
        // the second is made.
        server.routes["/ad_requests"] = {
            release.await(5, TimeUnit.SECONDS)
            MockResponse().setBody(adJson())
        }
        val first = koah.prefetchAd(KoahAdContext.Static, cacheKey = "p")
        val second = koah.prefetchAd(KoahAdContext.Static, cacheKey = "p")
        // A prefetch for a key that is already in flight returns the same Job instead of starting
        // a second request.
        assertSame(first, second)
        release.countDown()
        first.join()
        // Once the shared job has finished, the result is cached, and the one network request
        // served both prefetches and this call.
        assertTrue(koah.requestAd(KoahAdContext.Static, cacheKey = "p").fromCache)
        assertEquals(1, adRequests())

        val hold = CountDownLatch(1)
        server.routes["/ad_requests"] = {
            hold.await(5, TimeUnit.SECONDS)
            MockResponse().setBody(adJson())
        }
        val job = koah.prefetchAd(KoahAdContext.Static, cacheKey = "c")
        // This waits until the server has the second ad request, so the cancel lands while the
        // response is still held.
        server.await("/ad_requests", 2)
        koah.cancelPrefetchAd("c")
        job.join()
        // The held reply is released only after the job has ended, and its late answer must not
        // reach the cache.
        hold.countDown()
        assertNull(koah.peekCacheEntry("c"))
    }

    @Suppress("DEPRECATION")
    @Test
    fun deprecatedSizeAndPreviewOverloadsSendTheirFormats() = runBlocking {
        server.json("/ad_requests", adJson())
        koah.requestAd(KoahAdContext.Static, KoahAdSize.SMALL)
        koah.requestAd(KoahPreviewFormat.POLL)
        val bodies = server.bodies("/ad_requests")
        assertTrue(bodies[0], bodies[0].contains(""""size":"small","supportedFormats":["card_text","card_image"]"""))
        assertTrue(bodies[1], bodies[1].contains(""""size":"medium","supportedFormats":["card_text","card_image","poll","expandable"],"previewFormat":"poll""""))
    }

    @Suppress("DEPRECATION")
    @Test
    fun conversationApiQueriesOnceAndResolvesFromTheCache() = runBlocking {
        server.json("/query", adJson(queryId = "m1"))
        // With a conversationId, the id moves into the nested options object next to messageId and
        // supportedFormats.
        assertSame(KoahAdState.Filled, koah.resolveAd("Best phone?", "This one", "msg-1", "conv-1"))
        // Results are cached by messageId, so this call is resolved locally even without the
        // conversation id, and only one query body is recorded.
        assertSame(KoahAdState.Filled, koah.resolveAd("Best phone?", "This one", "msg-1"))
        assertEquals(
            """{"query":"Best phone?","queryResponse":"This one","adType":"auto","options":{"messageId":"msg-1",""" +
                """"conversationId":"conv-1","supportedFormats":["card_text","card_image","poll","expandable"]}}""",
            server.bodies("/query").single(),
        )
        // An empty JSON object has no ad, so the message resolves to NoFill and fetchAd returns
        // null.
        server.json("/query", "{}")
        assertSame(KoahAdState.NoFill, koah.resolveAd("q", "a", "msg-2"))
        assertNull(koah.fetchAd(KoahFetchAdRequest("q", "a", "auto", "msg-2")))
        // Serialized on its own, KoahFetchAdRequest keeps messageId at the top level and writes a
        // missing conversationId as null.
        assertEquals(
            """{"query":"q","queryResponse":"a","adType":"auto","messageId":"msg-2","conversationId":null}""",
            Json.encodeToString(KoahFetchAdRequest.serializer(), KoahFetchAdRequest("q", "a", "auto", "msg-2")),
        )
        // Two queries reach the server, one for msg-1 and one for msg-2. fetchAd for msg-2 reuses
        // the answer resolveAd cached.
        assertEquals(2, server.requests.count { it.path == "/query" })
        koah.prefetch("q", "a", "msg-3").join()
        // Once the prefetch job is joined, peekAdState reads the cached state without a request.
        assertSame(KoahAdState.NoFill, koah.peekAdState("msg-3"))
        koah.cancelPrefetch("msg-3")
    }

    @Test
    fun adMobAdIsFetchedOnceAndCachedByMessageId() = runBlocking {
        server.json("/admob/ad_requests", adJson(queryId = "g1"))
        val request = KoahFetchAdRequest("Best phone?", "This one", "auto", "msg-g", "conv-9")
        // The second fetch for the same messageId comes from the cache, so the server records one
        // body.
        assertEquals("g1", koah.fetchAdMobAd(request)!!.queryExternalId)
        assertEquals("g1", koah.fetchAdMobAd(request)!!.queryExternalId)
        assertEquals(
            listOf("""{"context":{"type":"conversation","question":"Best phone?","answer":"This one","external_conversation_id":"conv-9"}}"""),
            server.bodies("/admob/ad_requests"),
        )
    }

    @Test
    fun trackingSendsImpressionAndViewOnceAndSkipsInternalEvents() = runBlocking {
        val ad = KoahAd(adExternalId = "ad-1", queryExternalId = "q1")
        server.json("/k/impression", "{}", code = 500)
        // A 500 reports false and is not remembered, so the next call tries again.
        assertFalse(koah.trackImpression(ad))
        server.json("/k/impression", "{}")
        assertTrue(koah.trackImpression(ad))
        // Once the impression has succeeded, a repeat returns true without another request.
        assertTrue(koah.trackImpression(ad))
        // An ad without adExternalId is refused with false and sends nothing.
        assertFalse(koah.trackImpression(KoahAd(queryExternalId = "q2")))
        assertEquals(listOf("""{"queryExternalId":"q1"}"""), server.bodies("/k/impression").distinct())
        // Two impression requests in total: the failed one and the one that succeeded. Each body
        // carries only queryExternalId.
        assertEquals(2, server.requests.count { it.path == "/k/impression" })

        assertTrue(koah.trackViewed(ad))
        assertTrue(koah.trackViewed(ad))
        // Only events the server should see are sent. AdServed and NoAdFill return false, so the
        // event list holds just the one ad_visible from the two trackViewed calls and the click.
        assertTrue(Koah.trackQueryEvent(KoahEvent.AdClicked, "q1"))
        assertFalse(Koah.trackQueryEvent(KoahEvent.AdServed, "q1"))
        assertFalse(Koah.trackQueryEvent(KoahEvent.NoAdFill, "q1"))
        val events = server.bodies("/k/event")
        assertEquals(2, events.size)
        // Each event body lists eventType, then queryExternalId, then a time field, whose value
        // varies and is not compared.
        assertTrue(events[0], events[0].startsWith("""{"eventType":"ad_visible","queryExternalId":"q1","time":"""))
        assertTrue(events[1], events[1].startsWith("""{"eventType":"ad_clicked""""))
    }
}
