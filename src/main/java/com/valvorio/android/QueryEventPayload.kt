/*
 * Serializable event record with type, optional query id and time.
 */
package com.valvorio.android

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * EncodeDefault is experimental; NEVER drops queryExternalId from output while null.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
internal data class QueryEventPayload(
    val eventType: String,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val queryExternalId: String? = null,
    val time: Long,
)
