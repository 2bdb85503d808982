package com.valvorio.android

/** Preview formats, each with the string value used on the wire. */
enum class KoahPreviewFormat(val wireValue: String) {
    /**
     * Each wireValue is the constant name in lowercase, e.g. CARD_TEXT gives card_text.
     */
    CARD_TEXT("card_text"),
    CARD_IMAGE("card_image"),
    POLL("poll"),
    EXPANDABLE("expandable"),
    RABBIT_HOLE("rabbit_hole")
}
