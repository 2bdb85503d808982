/*
 * Tests the card and ad view models against a mock server. Covered are fetching, one impression
 * per message, event posting, and restoring a cached ad for a second model with the same message
 * id. Also tested are the no-browser path and the deduplication of poll votes and expanded-content
 * requests. setUp starts the SDK and registers an https browser before each test. tearDown settles
 * pending Compose state, then resets the SDK and closes the server.
 */
package com.valvorio.android

import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.valvorio.android.internal.viewmodels.KoahAdViewModel
import com.valvorio.android.internal.viewmodels.KoahCardViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class KoahViewModelTest {
    private lateinit var server: AdServer

    @Before
    fun setUp() {
        server = AdServer()
        startKoah(server)
        setBrowserInstalled(true)
    }

    @After
    fun tearDown() {
        // Pending Compose applies must run before the main looper's queue is dropped between
        // tests.
        settleComposeState()
        Koah.installForTesting(null)
        server.close()
    }

    /**
     * Each poll idles the Robolectric main looper first, so work posted to the main thread runs
     * before the condition is checked; it gives up after 5 s.
     */
    private fun settle(what: String, condition: () -> Boolean) = awaitUntil(what) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    @Test
    fun cardViewModelFetchesTracksImpressionAndEvents() = runBlocking<Unit> {
        // queryId "m1" distinguishes this response from the default "q1".
        server.json("/query", adJson(queryId = "m1"))
        val model = KoahCardViewModel("msg-1", "conv-1")
        model.fetchAd("Best phone?", "This one", appContext)
        settle("fetch") { model.hasFetchCompleted }
        assertEquals("m1", model.ad!!.queryExternalId)
        assertSame(KoahEvent.AdServed, model.pendingAdEvent)
        model.consumeAdEvent()
        assertNull(model.pendingAdEvent)

        // The first call reports a new impression and the second reports none, so only one
        // /k/impression request is sent.
        assertTrue(model.trackImpression())
        assertFalse(model.trackImpression())
        model.trackEvent(KoahEvent.AdClicked)
        // Waits for the click event to reach the server before counting requests.
        server.await("/k/event")
        assertEquals(1, server.requests.count { it.path == "/k/impression" })

        // A second card for the same message restores the cached ad as already impressed.
        val restored = KoahCardViewModel("msg-1")
        // No context is passed here, and the /query count staying at 1 shows the ad came from the
        // cache.
        restored.fetchAd("Best phone?", "This one")
        settle("restore") { restored.hasFetchCompleted }
        assertEquals("m1", restored.ad!!.queryExternalId)
        assertFalse(restored.trackImpression())
        assertEquals(1, server.requests.count { it.path == "/query" })
    }

    @Test
    fun noBrowserEndsInNoFillWithoutAskingTheServer() {
        // With no browser that handles https, the model ends in NoAdFill.
        setBrowserInstalled(false)
        val model = KoahAdViewModel("msg-1")
        model.requestAd(KoahAdContext.Static, null, "k", appContext)
        settle("no fill") { model.hasFetchCompleted }
        assertSame(KoahEvent.NoAdFill, model.pendingAdEvent)
        // Gives any stray request 100 ms to arrive before checking that none went to /ad_requests.
        Thread.sleep(100)
        assertTrue(server.requests.none { it.path == "/ad_requests" })
    }

    @Test
    fun adViewModelRestoresACachedAdAsImpressedAndKeepsVotesAndExpandsToOne() = runBlocking<Unit> {
        server.json("/ad_requests", adJson(format = "poll"))
        server.json("/k/poll", """{"percentages":{"1":100}}""")
        server.json("/k/expandable/generate", """{"expanded_content":"More"}""")
        val first = KoahAdViewModel("msg-1")
        first.requestAd(KoahAdContext.Static, null, "k", appContext)
        settle("fetch") { first.hasFetchCompleted }
        assertTrue(first.trackImpression())

        val second = KoahAdViewModel("msg-1")
        second.requestAd(KoahAdContext.Static, null, "k")
        settle("restore") { second.hasFetchCompleted }
        assertEquals("q1", second.ad!!.queryExternalId)
        // A restored ad raises no pending event, unlike the first fetch.
        assertNull(second.pendingAdEvent)
        assertFalse(second.trackImpression())

        // The second vote is sent before the first result arrives, yet the result keeps option 1
        // and only one /k/poll request is made.
        second.submitPollVote(1)
        second.submitPollVote(2)
        settle("vote") { second.pollVoteResult != null }
        second.submitPollVote(2)
        assertEquals(PollVoteResult(mapOf(1 to 100), selectedOptionId = 1), second.pollVoteResult)

        // Repeated calls, both before and after the content arrives, lead to a single generate
        // request.
        second.fetchExpandedContent()
        second.fetchExpandedContent()
        settle("expand") { second.expandedContent != null }
        second.fetchExpandedContent()
        Thread.sleep(100)
        assertEquals(1, server.requests.count { it.path == "/k/poll" })
        assertEquals(1, server.requests.count { it.path == "/k/expandable/generate" })
        assertEquals(1, server.requests.count { it.path == "/ad_requests" })
    }
}
