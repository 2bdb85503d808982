package com.valvorio.android.internal

/**
 * One HTTP exchange recorded by the debug logger: the request as sent and the response it got.
 */
internal data class NetworkRequest(
    val id: String,
    val url: String,
    val method: String,
    val headers: Map<String, String>,
    val body: String?,
    val timestamp: Long,
    val response: NetworkResponse,
)
