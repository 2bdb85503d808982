package com.valvorio.android

/**
 * The result of attempting to load an ad.
 *
 * [filled] is true if an ad was returned. [fromCache] is true if the ad came from the
 * local cache.
 */
data class KoahAdResult(
    val filled: Boolean,
    val fromCache: Boolean,
    val format: String? = null
)
