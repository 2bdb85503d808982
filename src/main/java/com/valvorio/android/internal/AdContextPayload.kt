/*
 * Models the content an ad request can describe as a sealed hierarchy that kotlinx.serialization
 * encodes polymorphically, tagging each variant with its serial name so decoding can choose the
 * matching subtype.
 */
package com.valvorio.android.internal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Ad context content; each subtype is serialized under its own serial name. */
@Serializable
internal sealed class AdContextPayload {

    /**
     * Only question is required; the answer and external conversation id default to null.
     */
    @Serializable
    @SerialName("conversation")
    data class Conversation(
        val question: String,
        val answer: String? = null,
        @SerialName("external_conversation_id") val externalConversationId: String? = null
    ) : AdContextPayload()

    @Serializable
    @SerialName("article")
    data class Article(
        val title: String,
        val content: String,
        val about: String? = null
    ) : AdContextPayload()

    @Serializable
    @SerialName("feed")
    data class Feed(
        val text: String,
        val source: String? = null,
        val description: String? = null
    ) : AdContextPayload()

    /**
     * Static has no fields, so its serial name alone identifies it.
     */
    @Serializable
    @SerialName("static")
    object Static : AdContextPayload()
}
