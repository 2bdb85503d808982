/*
 * Serializable record of a response: status code, one value per header name, nullable body and
 * duration.
 */
package com.valvorio.android.internal

import kotlinx.serialization.Serializable

@Serializable
data class NetworkResponse(
    val statusCode: Int,
    val headers: Map<String, String>,
    val body: String?,
    val duration: Long,
)
