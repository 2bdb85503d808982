package com.valvorio.android

/**
 * Size buckets for ads, with the value used for each on the wire.
 */
enum class KoahAdSize(val wireValue: String) {
    /**
     * Constants can be renamed freely, but changing wireValue changes what is sent.
     */
    SMALL("small"),
    MEDIUM("medium")
}
