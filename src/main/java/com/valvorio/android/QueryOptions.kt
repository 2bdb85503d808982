/*
 * Per-query options, nested as the options field of QueryRequestPayload.
 */
package com.valvorio.android

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * conversationId and supportedFormats are encoded even at their defaults, whatever the format's
 * encodeDefaults setting.
 */
@Serializable
internal data class QueryOptions(
    val messageId: String,
    @EncodeDefault(EncodeDefault.Mode.ALWAYS)
    val conversationId: String? = null,
    @EncodeDefault(EncodeDefault.Mode.ALWAYS)
    val supportedFormats: List<String> = KoahSupportedFormats.DEFAULT
)
