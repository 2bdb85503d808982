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
import com.valvorio.android.KoahAdContext
import com.valvorio.android.KoahDimensions
import com.valvorio.android.KoahEvent
import com.valvorio.android.KoahFetchAdRequest
import com.valvorio.android.PollVoteResult
import com.valvorio.android.internal.KoahCustomTabsHelper
import com.valvorio.android.internal.KoahLogger
import com.valvorio.android.internal.KoahTrackingEvent
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * ViewModel for managing ad fetching and tracking state.
 *
 * This ViewModel manages:
 * - Ad fetch state (not fetched, fetching, completed)
 * - Loaded ad data
 * - Impression tracking (tracked once per view lifecycle)
 *
 * Usage:
 * ```
 * val viewModel: KoahAdViewModel = viewModel()
 * LaunchedEffect(query, messageId) {
 *     viewModel.fetchAd(query, queryResponse, context)
 * }
 * ```
 */
internal class KoahAdViewModel(
    private val messageId: String,
    private val conversationId: String? = null,
    private val adFetcher: KoahAdFetchable = DefaultAdFetcher(),
) : ViewModel() {

    /**
     * Read on every access; null when no Koah instance exists, and devEvent calls are then
     * skipped.
     */
    private val logger: KoahLogger? get() = Koah.INSTANCE?.logger

    // Private mutable state
    private var _ad by mutableStateOf<KoahAd?>(null)
    private var _fetchState by mutableStateOf(FetchState.IDLE)

    // Orchestration state — events + impression flag
    private var _pendingAdEvent by mutableStateOf<KoahEvent?>(null)

    private var _didTrackImpression by mutableStateOf(false)

    private var impressionJob: Job? = null

    // Expanded inventory state
    private var _expandedContent by mutableStateOf<String?>(null)
    private var _expandedContentState by mutableStateOf(FetchState.IDLE)
    private var _pollVoteResult by mutableStateOf<PollVoteResult?>(null)
    private var _pollVotePending by mutableStateOf(false)

    val ad: KoahAd? get() = _ad
    val hasFetchCompleted: Boolean get() = _fetchState == FetchState.COMPLETED
    val pendingAdEvent: KoahEvent? get() = _pendingAdEvent

    // Expanded inventory state accessors
    val expandedContent: String? get() = _expandedContent
    val expandedContentState: FetchState get() = _expandedContentState
    val pollVoteResult: PollVoteResult? get() = _pollVoteResult
    val pollVotePending: Boolean get() = _pollVotePending

    /**
     * Test-only: replaces the currently loaded ad.
     */
    internal fun setAdForTest(ad: KoahAd?) {
        _ad = ad
    }

    /**
     * Clears the one-shot event so it is handled only once.
     */
    fun consumeAdEvent() {
        _pendingAdEvent = null
    }

    /**
     * Fetches expandable content for the current ad.
     * Idempotent: only fetches once; subsequent calls are no-ops unless IDLE.
     */
    fun fetchExpandedContent() {
        // Any outcome, including a failure with null content, leaves the state COMPLETED, so no
        // retry happens for this instance.
        if (_expandedContentState != FetchState.IDLE) return
        // Without an ad or query id the state stays IDLE, so a later call can still fetch.
        val queryId = _ad?.queryExternalId ?: return
        _expandedContentState = FetchState.FETCHING
        viewModelScope.launch {
            try {
                _expandedContent = adFetcher.fetchExpandableContent(queryId)
            } catch (e: Exception) {
                Log.e("KoahAdViewModel", "Failed to fetch expanded content: ${e.message}")
                _expandedContent = null
            } finally {
                _expandedContentState = FetchState.COMPLETED
            }
        }
    }

    /**
     * Submits a poll vote for the given option.
     * Idempotent: only one vote per ad load; ignored if a vote is already pending or has been sent.
     */
    fun submitPollVote(optionId: Int) {
        // A failed vote leaves the result null and pending false, so another vote is accepted
        // after a failure.
        if (_pollVotePending || _pollVoteResult != null) return
        val queryId = _ad?.queryExternalId ?: return
        _pollVotePending = true
        viewModelScope.launch {
            try {
                _pollVoteResult = adFetcher.sendPollVote(queryId, optionId)
            } catch (e: Exception) {
                Log.e("KoahAdViewModel", "Failed to submit poll vote: ${e.message}")
                _pollVoteResult = null
            } finally {
                _pollVotePending = false
            }
        }
    }

    /**
     * Tracks an impression event for the loaded ad.
     * Impression is only tracked once per ViewModel instance/view lifecycle.
     */
    suspend fun trackImpression(): Boolean {
        // With no ad loaded, nothing is sent and the result is false.
        val currentAd = _ad ?: return false

        // Don't track if already tracked for this view instance
        if (_didTrackImpression) return false

        return try {
            val success = Koah.trackImpression(ad = currentAd)
            // The flag is set only on success, so a failed or thrown attempt can be retried on a
            // later call.
            if (success) _didTrackImpression = true
            success
        } catch (e: Exception) {
            Log.e("KoahAdViewModel", "Failed to track impression: ${e.message}")
            false
        }
    }

    /**
     * Tracks a query event (click, conversion, or open).
     *
     * @param event The type of event to track
     */
    fun trackEvent(event: KoahEvent) {
        // Events are dropped when no ad or query id is loaded.
        val queryId = _ad?.queryExternalId ?: return

        // Fire-and-forget event tracking - don't swallow errors silently
        viewModelScope.launch {
            try {
                Koah.trackQueryEvent(event = event, queryExternalId = queryId)
            } catch (e: Exception) {
                Log.e("KoahAdViewModel", "Failed to track event: ${e.message}")
            }
        }
    }

    internal fun trackInternalEvent(event: KoahTrackingEvent) {
        viewModelScope.launch {
            try {
                Koah.instance.trackEvent(event)
            } catch (e: Exception) {
                Log.e("KoahAdViewModel", "Failed to track internal event: ${e.message}")
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        impressionJob?.cancel()
    }

    /**
     * Test-only: seeds the ViewModel with an injected ad, bypassing the cache.
     */
    internal fun seed(ad: KoahAd) {
        _ad = ad
        _fetchState = FetchState.COMPLETED
        // Mirrors the cache restore check so a seeded ad already impressed elsewhere is not
        // tracked again.
        if (Koah.isAlreadyImpressed(ad.queryExternalId)) {
            _didTrackImpression = true
        }
    }

    /**
     * Runtime-provided path: executes ad fetch with optional dimensions.
     * Bypasses the local ad fetcher and uses the global ad fetcher.
     *
     * @param adContext Runtime-provided ad parameters
     * @param dimensions Optional dimensions for ad delivery
     * @param cacheKey The cache key to peek the cache for. Passing null skips cache lookup.
     * @param browserContext Context for browser availability check. When provided, the ad
     *   will only be fetched if the user has a browser that supports Custom Tabs. Otherwise,
     *   emits NoAdFill and skips the fetch entirely. Pass null to skip the check (testing).
     */
    fun requestAd(
        adContext: KoahAdContext,
        dimensions: KoahDimensions?,
        cacheKey: String?,
        browserContext: Context? = null,
    ) {
        // Only an in-flight network fetch blocks a new request; FETCHING is set inside the
        // coroutine, and a COMPLETED state lets a later call fetch again.
        if (_fetchState == FetchState.FETCHING) return

        viewModelScope.launch {
            // Browser availability check (fail open)
            if (browserContext != null) {
                val hasBrowser = try {
                    KoahCustomTabsHelper.getInstance().isBrowserAvailable(browserContext)
                } catch (_: Exception) {
                    // A failing check counts as a browser being present, so the ad flow continues.
                    true // fail open
                }
                if (!hasBrowser) {
                    // Ends as a no-fill without touching the cache or the network.
                    _fetchState = FetchState.COMPLETED
                    _pendingAdEvent = KoahEvent.NoAdFill
                    try {
                        logger?.devEvent("no_browser_available")
                    } catch (_: Exception) {
                        // Telemetry must never break ad flow.
                    }
                    return@launch
                }
            }

            // Check cache first when key is known
            val cachedResult = if (cacheKey != null) {
                try {
                    Koah.instance.peekCacheEntry(cacheKey)
                } catch (e: Exception) {
                    // Cache is an optimization, not critical - continue to network fetch
                    null
                }
            } else null
            if (cachedResult != null) {
                // Cache hits return here and leave _pendingAdEvent unchanged.
                restoreFromCache(cachedResult)
                return@launch
            }

            // Cache miss (or skipped) — fetch from network
            _fetchState = FetchState.FETCHING
            // Cleared before the fetch so an event left over from the previous ad cannot be
            // consumed as this ad's event.
            _pendingAdEvent = null
            // Reset so the newly fetched ad can record its own impression.
            _didTrackImpression = false

            try {
                val outcome = Koah.instance.executeAdRequest(
                    adContext = adContext,
                    size = null,
                    dimensions = dimensions,
                    cacheKey = cacheKey,
                )
                // Ads with no adExternalId are dropped here, so an outcome carrying only other
                // content ends as a null ad and a NoAdFill event.
                _ad = outcome.ad?.takeIf { it.adExternalId != null }
            } catch (e: Exception) {
                Log.e("KoahAdViewModel", "Failed to load ad: ${e.message}")
                _ad = null
            } finally {
                _fetchState = FetchState.COMPLETED
                // Runs after _ad is final, in the same block as the COMPLETED transition, so an
                // exception still yields NoAdFill and no observer sees COMPLETED with a stale
                // event.
                _pendingAdEvent = if (_ad?.adText != null) KoahEvent.AdServed else KoahEvent.NoAdFill
            }
        }
    }

    /**
     * Fetches an ad for the given query. Checks cache first, then fetches if needed.
     * State updates atomically: fetchState is only set to COMPLETED when ad is ready.
     *
     * @param query The user's query
     * @param queryResponse The LLM's response to the query
     * @param context Optional Android Context for browser availability check. When provided,
     *   the ad will only be fetched if the user has a browser that supports Custom Tabs.
     *   Pass null to skip the check (e.g., for testing).
     */
    fun fetchAd(query: String, queryResponse: String, context: Context? = null) {
        // Only an in-flight network fetch blocks a new request; FETCHING is set inside the
        // coroutine, and a COMPLETED state lets a later call fetch again.
        if (_fetchState == FetchState.FETCHING) return

        viewModelScope.launch {
            // Check browser availability before fetching (fail open)
            if (context != null) {
                val hasBrowser = try {
                    KoahCustomTabsHelper.getInstance().isBrowserAvailable(context)
                } catch (_: Exception) {
                    true // fail open
                }
                if (!hasBrowser) {
                    _fetchState = FetchState.COMPLETED
                    _pendingAdEvent = KoahEvent.NoAdFill
                    try {
                        logger?.devEvent("no_browser_available")
                    } catch (_: Exception) {
                        // Telemetry must never break ad flow.
                    }
                    return@launch
                }
            }

            // Check cache first
            val cachedResult = checkCache(messageId)
            if (cachedResult != null) {
                restoreFromCache(cachedResult)
                return@launch
            }

            // Cache miss - fetch from network
            _fetchState = FetchState.FETCHING
            _pendingAdEvent = null
            _didTrackImpression = false

            try {
                val fetchResult = adFetcher.fetchAd(
                    KoahFetchAdRequest(
                        query,
                        queryResponse,
                        "auto",
                        messageId,
                        conversationId,
                    )
                )
                // ExpandedContent-only ads are not renderable by this composable
                _ad = fetchResult?.takeIf { it.adExternalId != null }
            } catch (e: Exception) {
                Log.e("KoahAdViewModel", "Failed to load ad: ${e.message}")
                _ad = null
            } finally {
                // Transition state AND populate event atomically (no intermediate COMPLETED state)
                _fetchState = FetchState.COMPLETED
                // For example, an ad with adText "Try X" yields AdServed, while a thrown fetch or
                // a filtered-out ad yields NoAdFill.
                _pendingAdEvent = if (_ad?.adText != null) KoahEvent.AdServed else KoahEvent.NoAdFill
            }
        }
    }

    /**
     * Checks the cache for a stored result.
     */
    private fun checkCache(messageId: String): AdFetchResult? =
        try {
            Koah.getCachedResult(messageId)
        } catch (e: Exception) {
            // Cache is an optimization, not critical - return null to trigger network fetch
            null
        }

    /**
     * Restores state from a cached result and validates impression status.
     * If the cached result was previously tracked as an impression, mark it as tracked.
     *
     * IMPORTANT: fetchState must only transition to COMPLETED after ALL checks are done,
     * because Compose will read these values as soon as the state change is observed.
     */
    private fun restoreFromCache(cachedResult: AdFetchResult) {
        // A cache hit sets no ad event and never clears the impression flag; it can only set it to
        // true.
        _ad = when (cachedResult) {
            is AdFetchResult.Success -> cachedResult.ad
            is AdFetchResult.NoFill -> null
        }

        // Transition to COMPLETED - Compose will now see the correct _ad value
        _fetchState = FetchState.COMPLETED

        // Check if this impression was already tracked (cache/ViewModel sync)
        _ad?.queryExternalId?.let { queryId ->
            if (Koah.isAlreadyImpressed(queryId)) {
                // Marks the flag when the tracker already counts this query as impressed, so
                // trackImpression will not report it twice.
                _didTrackImpression = true
            }
        }
    }
}
