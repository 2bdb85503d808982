/*
 * Collects debug output for the SDK. log writes each message to Logcat and an in-memory list. Each
 * HTTP exchange is recorded in two calls: logRequest parks the request and body under a fresh id,
 * and logResponse takes them back by that id and stores a complete NetworkRequest. Each entry
 * point checks config.debug first, so with debug off nothing is stored and logRequest returns
 * null.
 */
package com.valvorio.android.internal

import android.util.Log
import com.valvorio.android.KoahConfig
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Request
import okhttp3.Response

/**
 * Debug logger: writes messages to Logcat and keeps them, with every HTTP request and its
 * response, in memory. With `debug` off it keeps nothing.
 */
internal class KoahAndroidLogger(private val config: KoahConfig) : KoahLogger {
    /**
     * Copy-on-write lists let readers take snapshots without locking while other threads append.
     */
    private val requestList = CopyOnWriteArrayList<NetworkRequest>()
    private val logList = CopyOnWriteArrayList<LogEntry>()

    // Requests sent and not yet answered, by the id logRequest returned.
    private val pending = ConcurrentHashMap<String, Pair<Request, String?>>()

    override val isEnabled: Boolean get() = config.debug
    /**
     * Returns a copy, so a caller's list does not change with later appends.
     */
    override val requests: List<NetworkRequest> get() = requestList.toList()
    override val logs: List<LogEntry> get() = logList.toList()

    override fun log(message: String) {
        if (!isEnabled) return
        Log.d(TAG, message)
        logList.add(LogEntry(message = message))
    }

    /**
     * Pending requests are kept, so a response that arrives after a clear still finds its request.
     */
    override fun clearLogs() {
        logList.clear()
        requestList.clear()
    }

    override fun logRequest(request: Request, body: String?): String? {
        if (!isEnabled) return null
        val id = UUID.randomUUID().toString()
        pending[id] = request to body
        return id
    }

    override fun logResponse(requestId: String?, response: Response, responseBody: String?, duration: Long) {
        if (!isEnabled) return
        // A null id, or one that is no longer pending, falls back to the request carried by the
        // response, with no body.
        val (request, body) = requestId?.let { pending.remove(it) } ?: (response.request to null)
        // The timestamp is moved back by the duration to mark when the request went out; a
        // response logged at 10,000 ms after 250 ms gets 9,750.
        requestList.add(
            NetworkRequest(
                id = requestId ?: UUID.randomUUID().toString(),
                url = request.url.toString(),
                method = request.method,
                headers = request.headers.toMap(),
                body = body,
                timestamp = System.currentTimeMillis() - duration,
                response = NetworkResponse(response.code, response.headers.toMap(), responseBody, duration),
            ),
        )
        Log.d(TAG, "${request.method} ${request.url} -> ${response.code} (${duration}ms)")
    }

    /**
     * Goes through log, so debug gating applies; metadata is appended only when it is non-empty.
     */
    override fun devEvent(eventName: String, metadata: Map<String, String>?) {
        log(if (metadata.isNullOrEmpty()) "devEvent: $eventName" else "devEvent: $eventName $metadata")
    }

    private companion object {
        const val TAG = "Koah"
    }
}
