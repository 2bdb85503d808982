/*
 * Serializable context nested in AdMobAdRequestPayload; the optional fields default to null, and
 * externalConversationId is written as external_conversation_id.
 */
package com.valvorio.android

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class AdMobContext(
    val type: String,
    val question: String? = null,
    val answer: String? = null,
    @SerialName("external_conversation_id")
    val externalConversationId: String? = null,
)
