package com.valvorio.android

/**
 * Result of a fetch ad operation.
 */
sealed class AdFetchResult {
    /**
     * Ad was successfully fetched.
     */
    data class Success(val ad: KoahAd) : AdFetchResult()

    /**
     * No fill - the ad server returned no ad for this request.
     */
    object NoFill : AdFetchResult()
}
