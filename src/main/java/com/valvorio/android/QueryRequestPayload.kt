/*
 * Serializable request body with the query, its response, ad type and nested QueryOptions.
 */
package com.valvorio.android

import kotlinx.serialization.Serializable

@Serializable
internal data class QueryRequestPayload(
    val query: String,
    val queryResponse: String,
    val adType: String,
    val options: QueryOptions
)
