package com.valvorio.android

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import java.time.Duration
import androidx.test.core.app.ApplicationProvider
import com.valvorio.android.internal.KoahCustomTabsHelper
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf

/** Storage kept in memory, so a test sees exactly what the SDK stored. */
class MemoryStorage : KoahCustomStorage {
    val items = mutableMapOf<String, String>()
    override fun getItem(key: String, decodeBase64UrlSafe: Boolean): String? = items[key]
    override fun setItem(key: String, value: String, encodeBase64UrlSafe: Boolean): String = value.also { items[key] = it }
}

/** A MockWebServer that answers each path from [routes] (200 "{}" otherwise) and keeps the requests in order. */
class AdServer {
    val server = MockWebServer()
    val routes = mutableMapOf<String, (RecordedRequest) -> MockResponse>()
    val requests = java.util.concurrent.CopyOnWriteArrayList<RecordedRequest>()
    val url: String get() = server.url("/").toString().trimEnd('/')

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                return routes[request.path]?.invoke(request) ?: MockResponse().setBody("{}")
            }
        }
        server.start()
    }

    fun json(path: String, body: String, code: Int = 200) {
        routes[path] = { MockResponse().setResponseCode(code).setBody(body) }
    }

    /** The requests to [path], waiting up to 5 s for at least [count] of them. */
    fun await(path: String, count: Int = 1): List<RecordedRequest> {
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            val hits = requests.filter { it.path == path }
            if (hits.size >= count) return hits
            Thread.sleep(10)
        }
        error("expected $count request(s) to $path, got ${requests.map { it.path }}")
    }

    fun bodies(path: String): List<String> = requests.filter { it.path == path }.map { it.body.clone().readUtf8() }

    fun close() {
        server.shutdown()
    }
}

val appContext: Context get() = ApplicationProvider.getApplicationContext()

fun adJson(
    queryId: String = "q1",
    text: String = "Fast laptops for coders",
    format: String = "card_text",
    extra: String = "",
) = """{"ad_external_id":"ad-$queryId","query_external_id":"$queryId","ad_text":"$text","ad_link":"https://shop.example/p",
    "ad_cta":"Shop now","advertiser":{"name":"Shop Co"},"format":"$format"$extra}"""

/** Starts the SDK as an app does, against [server]. */
fun startKoah(server: AdServer, debug: Boolean = false): Koah {
    Koah(appContext) {
        publisherId = "pub-1"
        baseUrl = server.url
        this.debug = debug
    }
    return Koah.instance
}

/** Registers (or removes) a browser for https links, as a device with one has. */
fun setBrowserInstalled(installed: Boolean) {
    val pm = shadowOf(appContext.packageManager)
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com"))
    if (installed) {
        pm.addResolveInfoForIntent(intent, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.browser"; name = "Browser" }
        })
    } else {
        pm.removeResolveInfosForIntent(intent, "com.browser")
    }
    KoahCustomTabsHelper.getInstance().resetBrowserAvailabilityCache()
}

fun awaitUntil(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(10)
    }
}


/**
 * Compose state written outside a composition (view models, KoahEnvironmentManager) schedules its
 * apply on the main thread's Compose dispatcher. Run that before the test ends: Robolectric drops
 * the main looper's queue between tests, which would leave the dispatcher waiting forever.
 */
fun settleComposeState() {
    Snapshot.sendApplyNotifications()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
}
