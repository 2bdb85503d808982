/*
 * Maps public request types to internal payloads. Ad contexts become AdContextPayload cases, an ad
 * size becomes its format list, and dimensions become an optional DimensionsPayload.
 */
package com.valvorio.android.internal

import com.valvorio.android.KoahAdContext
import com.valvorio.android.KoahAdSize
import com.valvorio.android.KoahDimensions
import com.valvorio.android.KoahSupportedFormats

// All supported ad formats
internal val ALL_SUPPORTED_FORMATS = KoahSupportedFormats.DEFAULT

/**
 * The when expression has no else branch, so it must cover every context subtype. Static carries
 * no fields.
 */
internal fun KoahAdContext.toPayload(): AdContextPayload = when (this) {
    is KoahAdContext.Conversation -> AdContextPayload.Conversation(question, answer, externalConversationId)
    is KoahAdContext.Article -> AdContextPayload.Article(title, content, about)
    is KoahAdContext.Feed -> AdContextPayload.Feed(text, source, description)
    is KoahAdContext.Static -> AdContextPayload.Static
}

internal fun KoahAdSize.supportedFormats(): List<String> = when (this) {
    // SMALL asks only for the two card formats. MEDIUM asks for the full default list.
    KoahAdSize.SMALL -> listOf(KoahSupportedFormats.CARD_TEXT, KoahSupportedFormats.CARD_IMAGE)
    KoahAdSize.MEDIUM -> ALL_SUPPORTED_FORMATS
}

internal fun KoahDimensions?.toPayload(): DimensionsPayload? {
    if (this == null) return null
    // Dimensions with both limits null map to null, the same result as absent dimensions, so an
    // all-null DimensionsPayload is never built.
    if (maxWidth == null && maxHeight == null) return null
    return DimensionsPayload(maxWidth = maxWidth, maxHeight = maxHeight)
}
