package com.valvorio.android.internal

import okhttp3.Request
import okhttp3.Response

/**
 * Interface for SDK logging and network request monitoring.
 * Internal infrastructure - not exposed as public API.
 */
internal interface KoahLogger {
    val isEnabled: Boolean get() = false
    val requests: List<NetworkRequest> get() = emptyList()
    val logs: List<LogEntry> get() = emptyList()
    fun log(message: String) {}
    fun clearLogs() {}
    /**
     * Returns an id for the matching logResponse call; the default returns null, so logResponse
     * must handle a null requestId.
     */
    fun logRequest(request: Request, body: String?): String? = null
    fun logResponse(requestId: String?, response: Response, responseBody: String?, duration: Long) {}
    fun devEvent(eventName: String, metadata: Map<String, String>? = null) {}
}
