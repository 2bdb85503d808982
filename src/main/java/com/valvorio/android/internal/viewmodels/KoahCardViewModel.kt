package com.valvorio.android.internal.viewmodels

import android.content.Context
import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.valvorio.android.AdFetchResult
import com.valvorio.android.Koah
import com.valvorio.android.KoahAd
import com.valvorio.android.KoahEvent
import com.valvorio.android.KoahFetchAdRequest
import com.valvorio.android.internal.KoahCustomTabsHelper
import com.valvorio.android.internal.KoahLogger

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * ViewModel for Koah ad card views — internal implementation.
 *
 * Cache checks, event tracking, and impression tracking are handled internally.
 */
class KoahCardViewModel(
    private val messageId: String,
    private val conversationId: String? = null,
    private val adFetcher: KoahAdFetchable = DefaultAdFetcher()
) : ViewModel() {

    /**
     * This is null when no Koah instance exists, and logging is then skipped.
     */
    private val logger: KoahLogger?
        get() = Koah.INSTANCE?.logger

    /**
     * Compose state lets the UI recompose when the ad, fetch state or pending event changes.
     */
    private var _ad by mutableStateOf<KoahAd?>(null)
    private var _fetchState by mutableStateOf(FetchState.IDLE)
    private var _pendingAdEvent by mutableStateOf<KoahEvent?>(null)
    private var _didTrackImpression by mutableStateOf(false)
    private var impressionJob: Job? = null

    /** Fully resolved ad (from the cache or a fetch). */
    val ad: KoahAd?
        get() = _ad

    /**
     * True once a fetch has completed (or no fetch was needed because the result was cached).
     */
    val hasFetchCompleted: Boolean
        get() = _fetchState == FetchState.COMPLETED

    /**
     * Ad event waiting to be displayed, set when a fetch completes.
     */
    val pendingAdEvent: KoahEvent?
        get() = _pendingAdEvent

    /**
     * Clear the pending ad event after the UI has consumed it.
     */
    fun consumeAdEvent() {
        // Clearing the event makes sure each fetch result is shown only once.
        _pendingAdEvent = null
    }

    /**
     * Check for a cached result and fall back to fetching a new ad.
     *
     * Does nothing while a fetch is already in progress.
     *
     * When [context] is provided, the fetch is skipped if no browser is available
     * on the device.
     *
     * Order of operations:
     * 1. Check for a cached result
     * 2. If found -> use it (no new ad fetch)
     * 3. If not found -> fetch a new ad
     *
     * @param query The user's query.
     * @param queryResponse The AI bot's response.
     * @param context Optional Android context. When provided, the fetch is skipped if no
     *   browser is available on the device.
     */
    fun fetchAd(query: String, queryResponse: String, context: Context? = null) {
        // Only an in-progress fetch blocks a new one. Once a fetch is COMPLETED, calling again
        // repeats the cache check and may fetch again.
        if (_fetchState == FetchState.FETCHING) {
            return
        }

        viewModelScope.launch {
            // Skip the fetch entirely if no in-app browser is available on this device.
            // Wrapped in try-catch so the SDK never fails due to browser detection.
            if (context != null) {
                try {
                    val canOpenInAppBrowser = KoahCustomTabsHelper.getInstance().isBrowserAvailable(context)
                    if (!canOpenInAppBrowser) {
                        // With no browser, the fetch ends as NoAdFill without checking the cache
                        // or the network. Any current ad is left unchanged.
                        _fetchState = FetchState.COMPLETED
                        _pendingAdEvent = KoahEvent.NoAdFill
                        try {
                            logger?.devEvent("no_browser_available")
                        } catch (e: Exception) {
                            // Internal logging must never disrupt host-app behavior.
                        }
                        return@launch
                    }
                } catch (e: Exception) {
                    // Internal browser detection must never cause the SDK to fail.
                    // Fall through to fetch the ad.
                }
            }

            // Step 1: Check for a cached result
            val cachedResult = checkCache(messageId)

            // Step 2: If cached result exists, use it and skip the fetch
            if (cachedResult != null) {
                // This path sets no pending ad event, so an event left from earlier stays until it
                // is consumed.
                restoreFromCache(cachedResult)
                return@launch
            }

            // Step 3: No cache found, fetch a new ad for this message
            _fetchState = FetchState.FETCHING
            // Clear the old event and impression flag before fetching, so a stale event is not
            // shown and the new ad can record its own impression.
            _pendingAdEvent = null
            _didTrackImpression = false

            try {
                val fetchedAd = adFetcher.fetchAd(
                    KoahFetchAdRequest(
                        query = query,
                        queryResponse = queryResponse,
                        adType = "auto",
                        messageId = messageId,
                        conversationId = conversationId
                    )
                )
                // An ad with no adExternalId is treated the same as no fill.
                _ad = fetchedAd?.takeIf { it.adExternalId != null }
            } catch (error: Exception) {
                Log.e("KoahCardViewModel", "Failed to load ad: ${error.message}")
                _ad = null
            } finally {
                // This runs on success, on failure and on a null result, so the UI always gets
                // either AdServed or NoAdFill. An ad with no adText still yields NoAdFill even
                // though the ad is kept.
                _fetchState = FetchState.COMPLETED
                // Set the pending ad event for display
                _pendingAdEvent = _ad?.adText?.let { KoahEvent.AdServed } ?: KoahEvent.NoAdFill
            }
        }
    }

    /**
     * Track an impression for the current ad.
     *
     * This method is idempotent — calling it multiple times will only track once.
     */
    @Suppress("unused")
    suspend fun trackImpression(): Boolean {
        val currentAd = _ad ?: return false
        if (_didTrackImpression) {
            return false
        }

        return try {
            val success = Koah.trackImpression(currentAd)
            // The flag is set only when tracking succeeds, so a failed or thrown attempt can be
            // retried.
            if (success) {
                _didTrackImpression = true
            }
            success
        } catch (error: Exception) {
            Log.e("KoahCardViewModel", "Failed to track impression: ${error.message}")
            false
        }
    }

    /**
     * Track an event for the current ad.
     *
     * @param event The event to track.
     */
    @Suppress("unused")
    fun trackEvent(event: KoahEvent) {
        val ad = _ad ?: return
        val queryExternalId = ad.queryExternalId

        viewModelScope.launch {
            try {
                Koah.trackQueryEvent(event, queryExternalId)
            } catch (error: Exception) {
                Log.e("KoahCardViewModel", "Failed to track event: ${error.message}")
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        impressionJob?.cancel()
    }

    /**
     * Look up a cached result for [messageId]; any failure counts as a miss.
     */
    private fun checkCache(messageId: String): AdFetchResult? {
        return try {
            Koah.getCachedResult(messageId)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Apply a cached result; its impression is treated as already tracked.
     */
    private fun restoreFromCache(cachedResult: AdFetchResult) {
        _ad = when (cachedResult) {
            is AdFetchResult.Success -> cachedResult.ad
            is AdFetchResult.NoFill -> null
        }
        _fetchState = FetchState.COMPLETED
        // A cached ad counts as already tracked, so restoring it never records a second
        // impression.
        _didTrackImpression = true
    }
}
