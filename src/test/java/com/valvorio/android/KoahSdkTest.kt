/*
 * Tests Koah's startup and lifecycle behaviour against a local server: single initialization, init
 * retry, the stored visitor id, client info and attributes sent on lifecycle changes, environment
 * settings, age attributes, storage encoding and the debug logger. Instances come from startKoah
 * or from Koah.createForTesting with a MemoryStorage. Passing the same storage to a second
 * instance lets a test check what survives between instances. tearDown lets pending Compose state
 * settle, then uninstalls the instance before the server closes.
 */
package com.valvorio.android

import android.app.Activity
import android.content.Context
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.valvorio.android.internal.KoahAndroidLogger
import com.valvorio.android.internal.KoahAuthManager
import com.valvorio.android.internal.KoahNoOpLogger
import com.valvorio.android.internal.utils.Base64Utils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLog

@RunWith(AndroidJUnit4::class)
class KoahSdkTest {
    private lateinit var server: AdServer

    @Before
    fun setUp() {
        server = AdServer()
    }

    @After
    fun tearDown() {
        settleComposeState()
        Koah.installForTesting(null)
        server.close()
    }

    @Test
    fun startInitsOnceFirstThenSendsClientInfoWithHeaders() {
        val koah = startKoah(server)
        // A second init call keeps the existing instance and only logs that it was ignored.
        Koah(appContext) { publisherId = "other" }
        assertTrue(Koah.instance === koah)
        assertTrue(ShadowLog.getLogsForTag("Koah").any { it.msg == "Koah already initialized. Ignoring init call." })

        val info = server.await("/client/info").single()
        // Init is the first request and is sent once. Client info follows with the publisher and
        // visitor headers.
        assertEquals("/k/init", server.requests.first().path)
        assertEquals(1, server.requests.count { it.path == "/k/init" })
        assertEquals("pub-1", info.getHeader(KoahAuthManager.PUBLISHER_ID_HEADER))
        assertTrue(info.getHeader(KoahAuthManager.VISITOR_ID_HEADER)!!.isNotBlank())
        val body = info.body.readUtf8()
        assertTrue(body, body.contains("\"osName\":\"Android\"") && body.contains("\"appNamespace\":\"com.valvorio.android\""))
    }

    @Test
    fun failedInitIsRetriedBeforeTheNextRequest() {
        // A failing init must not block creation. The SDK tries init again before the next call it
        // makes.
        server.json("/k/init", "{}", code = 500)
        val koah = Koah.createForTesting("pub-1", appContext, MemoryStorage(), server.url)
        server.await("/k/init")
        server.json("/k/init", "{}")
        kotlinx.coroutines.runBlocking { koah.requestAd(KoahAdContext.Static) }
        val paths = server.requests.map { it.path }
        val inits = paths.indices.filter { paths[it] == "/k/init" }
        // At least two inits, with the second before the ad request, shows the retry runs before
        // the request that needed it.
        assertTrue(paths.toString(), inits.size >= 2 && inits[1] < paths.indexOf("/ad_requests"))
    }

    @Test
    fun visitorIdIsKeptInStorageAcrossInstances() {
        val storage = MemoryStorage()
        Koah.createForTesting("pub-1", appContext, storage, server.url)
        val first = server.await("/client/info").single().getHeader(KoahAuthManager.VISITOR_ID_HEADER)
        // The second instance finds the visitor id in the shared storage instead of making a new
        // UUID, so both send the same header.
        Koah.createForTesting("pub-1", appContext, storage, server.url)
        val second = server.await("/client/info", 2)[1].getHeader(KoahAuthManager.VISITOR_ID_HEADER)
        assertEquals(first, second)
        assertEquals(first, storage.items[KoahAuthManager.VISITOR_ID_KEY])
    }

    @Test
    fun lifecycleForegroundResendsInfoAndBackgroundSendsAttributes() {
        val koah = startKoah(server)
        // setAge sends the attributes once, straight away.
        koah.setAge(30)
        server.await("/client/attributes")
        server.await("/client/info")
        // The first activity to start is a move to the foreground, so client info is sent again.
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        server.await("/client/info", 2)
        // Recreating the activity, as on rotation, must send neither attributes nor client info.
        // The sleeps give such a request time to arrive before the counts.
        first.recreate()
        Thread.sleep(200)
        assertEquals("a rotation is no background", 1, server.requests.count { it.path == "/client/attributes" })
        assertEquals("nor a foreground", 2, server.requests.count { it.path == "/client/info" })
        val second = Robolectric.buildActivity(Activity::class.java).setup()
        // Stopping one activity while another is started is not a background move.
        first.stop()
        Thread.sleep(200)
        assertEquals("switching activities is no background", 1, server.requests.count { it.path == "/client/attributes" })
        // Stopping the last activity moves to the background, so the attributes go out again, and
        // the restart resends client info.
        second.stop()
        server.await("/client/attributes", 2)
        second.start()
        server.await("/client/info", 3)
    }

    @Test
    fun environmentIsPersistedAndGivesTheDefaultBaseUrl() {
        val context = appContext
        KoahEnvironmentManager.init(context)
        // With nothing stored, the environment is production and the base URL is the production
        // one.
        assertEquals(KoahEnvironmentManager.PRODUCTION_URL, KoahEnvironmentManager.effectiveBaseUrl)
        KoahEnvironmentManager.setEnvironment(context, KoahEnvironment.LOCAL)
        // LOCAL is not considered configured until a custom local URL is stored.
        assertFalse(KoahEnvironmentManager.isLocalUrlConfigured())
        KoahEnvironmentManager.setCustomLocalUrl(context, server.url)
        // The stored environment and custom URL survive a new init, and the custom URL wins over
        // the default local URL passed in.
        KoahEnvironmentManager.init(context, defaultLocalServerUrl = "http://unused.invalid")
        assertEquals(KoahEnvironment.LOCAL, KoahEnvironmentManager.currentEnvironment)
        assertEquals(server.url, KoahEnvironmentManager.getBaseUrl(KoahEnvironment.LOCAL))
        assertEquals(KoahEnvironmentManager.STAGING_URL, KoahEnvironmentManager.getBaseUrl(KoahEnvironment.STAGING))

        // With LOCAL pointing at the test server, a blank publisherId still sends init there and
        // logs that the id is missing.
        Koah(context) { publisherId = " " }
        server.await("/k/init")
        assertTrue(ShadowLog.getLogsForTag("Koah").any { it.msg.contains("publisherId is missing or empty") })

        // An unknown environment name falls back to PRODUCTION, and an empty custom URL lets the
        // default local URL apply again.
        context.getSharedPreferences("koah_environment_prefs", Context.MODE_PRIVATE).edit()
            .putString("selected_environment", "RETIRED").putString("custom_local_url", "").commit()
        KoahEnvironmentManager.init(context, defaultLocalServerUrl = "http://local.invalid")
        assertEquals(KoahEnvironment.PRODUCTION, KoahEnvironmentManager.currentEnvironment)
        assertEquals("http://local.invalid", KoahEnvironmentManager.getBaseUrl(KoahEnvironment.LOCAL))
    }

    @Test
    fun ageIsStoredObfuscatedAndSentOnlyWhenChanged() {
        val koah = startKoah(server)
        koah.setAge(25)
        server.await("/client/attributes")
        // 25..25 is the same range setAge(25) stored, so it is not resent. The 30 to 34 range is
        // the second send.
        koah.setAgeRange(25..25)
        koah.setAgeRange(KoahAgeRange.AGE_30_TO_34)
        val sent = server.await("/client/attributes", 2)
        assertTrue(server.bodies("/client/attributes")[1].contains("\"min\":30,\"max\":34"))

        val prefs = appContext.getSharedPreferences("koah_preferences", Context.MODE_PRIVATE)
        val stored = prefs.all.values.joinToString()
        // The raw preference values must not contain the plain key name, while reading through
        // AndroidKoahStorage returns the JSON.
        assertFalse(stored, stored.contains("sdkAgeRange"))
        assertTrue(AndroidKoahStorage(appContext).getItem("koah_visitor_attributes")!!.contains("\"min\":30"))

        koah.setAgeRange(KoahAgeRange.UNKNOWN)
        // UNKNOWN clears the stored attributes to an empty string.
        assertEquals("", AndroidKoahStorage(appContext).getItem("koah_visitor_attributes"))
        koah.setAgeRange(KoahAgeRange.UNKNOWN)
        Thread.sleep(200)
        // The attribute request count must not grow past what was seen after the second send.
        assertEquals(sent.size, server.requests.count { it.path == "/client/attributes" })

        // A negative age, a reversed range and a negative lower bound are each refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { koah.setAge(-1) }
        assertThrows(IllegalArgumentException::class.java) { koah.setAgeRange(30..20) }
        assertThrows(IllegalArgumentException::class.java) { koah.setAgeRange(-5..20) }
    }

    @Test
    fun storedAttributesAreResentOnStart() {
        val storage = MemoryStorage()
        Koah.createForTesting("pub-1", appContext, storage, server.url).setAgeRange(18..20)
        server.await("/client/attributes")
        Koah.createForTesting("pub-1", appContext, storage, server.url)
        server.await("/client/attributes", 2)
        // A new instance on the same storage resends the stored attributes, and the body matches
        // the first send.
        assertEquals(server.bodies("/client/attributes")[0], server.bodies("/client/attributes")[1])
    }

    @Test
    fun storageEncodesBase64OnRequestAndPadsOnDecode() {
        val storage = AndroidKoahStorage(appContext)
        // setItem returns the stored form, here the URL-safe encoding, and plain getItem hands
        // back that same stored form.
        assertEquals("Pz4_", storage.setItem("k", "?>?", encodeBase64UrlSafe = true))
        assertEquals("?>?", storage.getItem("k", decodeBase64UrlSafe = true))
        assertEquals("Pz4_", storage.getItem("k"))
        // Decoding works without trailing padding: two characters are not a multiple of four, yet
        // they decode.
        assertEquals("h", String(Base64Utils.decodeBase64UrlSafe("aA")))
        assertNull(storage.getItem("missing"))
    }

    @Test
    fun debugLoggerRecordsEachRequestAndResponse() {
        server.routes["/ad_requests"] = { okhttp3.mockwebserver.MockResponse().setResponseCode(204) }
        val koah = startKoah(server, debug = true)
        // A feed context is sent with its text under the "text" key.
        kotlinx.coroutines.runBlocking { koah.requestAd(KoahAdContext.Feed("Trail shoes")) }
        val logger = koah.logger as KoahAndroidLogger
        val request = logger.requests.single { it.url.endsWith("/ad_requests") }
        assertEquals("POST", request.method)
        assertTrue(request.body!!.contains("\"text\":\"Trail shoes\""))
        assertEquals(204, request.response.statusCode)
        assertEquals("pub-1", request.headers[KoahAuthManager.PUBLISHER_ID_HEADER])
        assertTrue(logger.logs.any { it.message.startsWith("Requesting ad:") })
        // clearLogs empties the recorded requests as well as the log lines.
        logger.clearLogs()
        assertTrue(logger.requests.isEmpty())
    }

    @Test
    fun withDebugOffNothingIsKept() {
        val koah = startKoah(server)
        kotlinx.coroutines.runBlocking { koah.requestAd(KoahAdContext.Static) }
        // With debug off, the no-op logger keeps no logs or requests, even though the server did
        // receive requests.
        assertTrue(koah.logger is KoahNoOpLogger)
        assertTrue(koah.logger.requests.isEmpty() && koah.logger.logs.isEmpty())
        assertNotEquals(null, server.requests.firstOrNull())
    }
}
