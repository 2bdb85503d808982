package com.valvorio.android

/**
 * Feed renderer format identifiers. Use the constants rather than string
 * literals to avoid typos.
 */
object KoahSupportedFormats {
    const val CARD_TEXT = "card_text"
    const val CARD_IMAGE = "card_image"
    const val POLL = "poll"
    const val EXPANDABLE = "expandable"

    /**
     * Holds all four constants; a new format is left out unless added here.
     */
    val DEFAULT: List<String> = listOf(CARD_TEXT, CARD_IMAGE, POLL, EXPANDABLE)
}
