package com.valvorio.android.internal

/**
 * The host environment the SDK runs in, as the ad server needs to know it.
 */
internal interface KoahContext {
    /** Device and app properties, built fresh on every read. */
    val appProperties: KoahAppProperties
}
