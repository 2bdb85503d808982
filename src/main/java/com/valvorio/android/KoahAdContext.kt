/*
 * Describes the content an ad request is placed against: a conversation, an article, a feed item,
 * or no content.
 */
package com.valvorio.android

sealed class KoahAdContext {
    data class Conversation(val question: String, val answer: String? = null, val externalConversationId: String? = null) : KoahAdContext()
    data class Article(val title: String, val content: String, val about: String? = null) : KoahAdContext()
    data class Feed(val text: String, val source: String? = null, val description: String? = null) : KoahAdContext()
    /**
     * Static has no fields, so one shared instance stands for every content-free context.
     */
    object Static : KoahAdContext()
}
