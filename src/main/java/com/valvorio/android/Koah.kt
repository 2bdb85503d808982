package com.valvorio.android

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.annotation.RestrictTo
import com.valvorio.android.internal.ALL_SUPPORTED_FORMATS
import com.valvorio.android.internal.AdRequestPayload
import com.valvorio.android.internal.KoahAndroidContext
import com.valvorio.android.internal.KoahAndroidLogger
import com.valvorio.android.internal.KoahAuthManager
import com.valvorio.android.internal.KoahFetcher
import com.valvorio.android.internal.KoahLifecycleObserver
import com.valvorio.android.internal.KoahLogger
import com.valvorio.android.internal.KoahNoOpLogger
import com.valvorio.android.internal.KoahTrackingEvent
import com.valvorio.android.internal.KoahVisitorAttributesManager
import com.valvorio.android.internal.supportedFormats
import com.valvorio.android.internal.toPayload
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.DeprecationLevel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class Koah(
    internal val config: KoahConfig,
    private val storage: KoahCustomStorage,
) {

    /**
     * Coroutine scope for all background work of this instance.
     */
    private val coroutineScope = CoroutineScope(
        Dispatchers.IO
    )

    /**
     * With `debug` off, every `logger.log` call in this class is discarded.
     */
    internal val logger: KoahLogger = if (config.debug) {
        KoahAndroidLogger(config)
    } else {
        KoahNoOpLogger()
    }
    private val authManager = KoahAuthManager(config, storage)
    internal val fetcher = KoahFetcher(config, authManager, logger)
    private val visitorAttributesManager = KoahVisitorAttributesManager(storage, logger)

    // Lifecycle observer for session management
    // Stays null when the application context is not an Application (e.g. in tests)
    private val lifecycleObserver: KoahLifecycleObserver? = try {
        // `coroutineScope` and `logger` are declared above, so the callbacks and the catch block
        // can use them during construction.
        val application = config.context.applicationContext as? Application
        if (application != null) {
            KoahLifecycleObserver(
                application = application,
                onAppForegrounded = { coroutineScope.launch { uploadDeviceInfo() } },
                onAppBackgrounded = { coroutineScope.launch { sendVisitorAttributesIfPresent() } }
            )
        } else {
            null
        }
    } catch (e: Exception) {
        logger.log("Failed to create lifecycle observer: ${e.message}")
        null
    }

    /**
     * These launches are independent and unordered. The init call, the device-info upload and the
     * attribute send may reach the network in any order, and a failure in one does not stop the
     * others.
     */
    init {
        coroutineScope.launch {
            try {
                fetcher.ensureInitialized()
            } catch (e: Exception) {
                logger.log("Proactive /k/init failed: ${e.message}")
            }
        }
        coroutineScope.launch {
            uploadDeviceInfo()
        }
        // Attributes stored by an earlier run are re-sent on every construction, not only when
        // they change.
        sendVisitorAttributesIfPresent()
        // Register lifecycle observer
        lifecycleObserver?.register()
    }

    /**
     * Runs `block` on this instance's own `coroutineScope` rather than the
     * caller's scope, so the work keeps running when the caller's scope
     * (e.g. a destroyed Activity) is cancelled.
     */
    @KoahInternalApi
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    fun launchInternal(block: suspend () -> Unit): Job {
        // The returned `Job` is a child of this instance's scope, so it is not cancelled with the
        // caller's scope.
        return coroutineScope.launch { block() }
    }

    // ===== Cache state (StateFlow, copy-on-write) =============================
    //
    // The result cache is published as an immutable LinkedHashMap wrapped in a
    // `MutableStateFlow`. Mutations use `MutableStateFlow.update { }`, so
    // concurrent writes are serialised through the StateFlow's CAS loop.

    private val cacheState = MutableStateFlow(LinkedHashMap<String, CacheEntry>())

    /**
     * `replay = 0` means late collectors get no past writes. They must read the cache for the
     * current state.
     */
    private val _cacheUpdates = MutableSharedFlow<Pair<String, KoahAdState>>(replay = 0, extraBufferCapacity = 64)

    /** Emits `cacheKey to state` every time a cache entry is written. */
    internal val cacheUpdates: SharedFlow<Pair<String, KoahAdState>> = _cacheUpdates.asSharedFlow()

    /**
     * A cached fetch result with an optional wall-clock expiry, so the
     * lookup helpers can ignore expired results at read time.
     */
    private data class CacheEntry(
        val result: AdFetchResult,
        val expiresAtMs: Long?,
    )

    /**
     * Read from cache, treating expired entries as misses (and evicting them
     * lazily so they don't accumulate). Every cache reader goes through here.
     */
    private fun readCacheEntry(key: String): AdFetchResult? {
        val entry = cacheState.value[key] ?: return null
        val expiry = entry.expiresAtMs
        if (expiry != null && System.currentTimeMillis() >= expiry) {
            // Expired entries are evicted at read time. The identity check ensures that an entry
            // rewritten under the same key between the read and this update survives.
            cacheState.update { current ->
                if (current[key] === entry) {
                    // Identity check: only remove the exact entry we saw,
                    // avoiding a stomp on a concurrently-written newer entry
                    // that reused the same key with a future expiry.
                    LinkedHashMap(current).apply { remove(key) }
                } else {
                    current
                }
            }
            return null
        }
        return entry.result
    }

    /**
     * Insert with LinkedHashMap's insertion order as a FIFO: a rewritten key
     * is removed first so it moves to the end. Surplus entries are evicted
     * after the insert, inside the same state update, so insert + evict are
     * atomic and the cache never exceeds `MAX_CACHE_SIZE`.
     */
    private fun writeCacheEntry(key: String, result: AdFetchResult, expiresAtMs: Long?) {
        val newEntry = CacheEntry(result, expiresAtMs)
        // Copy-on-write. Readers of `cacheState.value` always see a whole map, never one mid-edit.
        // `update` retries the lambda if another writer got in first, so the lambda must have no
        // side effects.
        cacheState.update { current ->
            LinkedHashMap(current).apply {
                // The key is removed before it is put back, so a rewrite moves it to the end of
                // the insertion order. A plain put would keep its old slot and evict it too early.
                remove(key)
                put(key, newEntry)
                while (size > MAX_CACHE_SIZE) {
                    // The first key in iteration order is the oldest insert. For example, at 500
                    // entries, writing a new key evicts the oldest one, leaving 500.
                    remove(keys.iterator().next())
                }
            }
        }
        // The emission happens after the map update, so a collector that reads the cache on
        // receipt sees the new entry. `tryEmit` never suspends. With no collectors the value is
        // simply dropped, and with collectors whose 64-slot buffer is full it returns false and
        // the update is not delivered.
        _cacheUpdates.tryEmit(key to result.toState())
    }

    private suspend fun uploadDeviceInfo() {
        try {
            val androidContext = KoahAndroidContext(config.context)
            val appProperties = androidContext.appProperties
            fetcher.sendClientInfo(appProperties)
        } catch (e: Exception) {
            logger.log("Error sending client info during setup: ${e.message}")
        }
    }

    private fun sendVisitorAttributesIfPresent() {
        // The stored payload is read on the calling thread. Only the send runs in the background,
        // and nothing is sent when no attributes are stored.
        val payload = visitorAttributesManager.getNetworkPayload() ?: return
        coroutineScope.launch {
            fetcher.sendVisitorAttributes(payload)
        }
    }

    fun setAgeRange(ageRange: KoahAgeRange) {
        val changed = if (ageRange == KoahAgeRange.UNKNOWN) {
            visitorAttributesManager.clearAgeRange()
        } else {
            // Every value other than `UNKNOWN` is expected to carry a range. A null one throws
            // here.
            visitorAttributesManager.setAgeRange(ageRange.range!!)
        }
        // Attributes are re-sent only when the stored value actually changed.
        if (changed) {
            sendVisitorAttributesIfPresent()
        }
    }

    fun setAgeRange(range: IntRange) {
        // `isEmpty()` is true when `first > last`, for example `30..20`.
        require(!range.isEmpty()) { "Age range must not be empty" }
        require(range.first >= 0) { "Age range must not start below 0" }
        val changed = visitorAttributesManager.setAgeRange(range)
        if (changed) {
            sendVisitorAttributesIfPresent()
        }
    }

    fun setAge(age: Int) {
        require(age >= 0) { "Age must not be negative" }
        // A single age is stored as a one-point range, for example 25 becomes `25..25`.
        val changed = visitorAttributesManager.setAgeRange(IntRange(age, age))
        if (changed) {
            sendVisitorAttributesIfPresent()
        }
    }

    // Query ids already reported, so each impression / view is sent at most once.
    private val impressedQueryIdsState = MutableStateFlow<Set<String>>(emptySet())
    private val viewedQueryIdsState = MutableStateFlow<Set<String>>(emptySet())

    internal fun isAlreadyImpressed(queryExternalId: String): Boolean {
        return impressedQueryIdsState.value.contains(queryExternalId)
    }

    @KoahInternalApi
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    suspend fun trackImpression(ad: KoahAd): Boolean {
        // An ad without `adExternalId` is never reported and never recorded as impressed.
        if (ad.adExternalId == null) return false
        val queryId = ad.queryExternalId
        // The id is recorded before the send, so a concurrent call for the same ad does not send
        // it again. A failed send removes it, so a failed impression is sent again next time.
        if (impressedQueryIdsState.getAndUpdate { it + queryId }.contains(queryId)) return true
        val success = fetcher.trackImpression(ImpressionPayload(queryId))
        if (!success) {
            impressedQueryIdsState.update { it - queryId }
        }
        return success
    }

    @KoahInternalApi
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    suspend fun trackViewed(ad: KoahAd): Boolean {
        val queryId = ad.queryExternalId
        if (viewedQueryIdsState.getAndUpdate { it + queryId }.contains(queryId)) return true
        val success = trackEvent(KoahTrackingEvent.AdViewed(queryId))
        if (!success) {
            viewedQueryIdsState.update { it - queryId }
        }
        return success
    }

    companion object {
        // Maximum number of entries retained in the in-memory result cache;
        // older entries are evicted once the cap is reached (FIFO by
        // insertion order).
        private const val MAX_CACHE_SIZE = 500

        /**
         * Singleton slot: `null` = uninitialized, non-null = live instance.
         * Installation is additionally gated by `initGate` so concurrent
         * `init` calls can't both construct.
         */
        internal val INSTANCE_REF = AtomicReference<Koah?>(null)

        /**
         * CAS flag. Lets exactly one thread run the build-and-install body
         * of `init`, even when two threads call it concurrently. Reset to
         * false when `INSTANCE` is set to null so tests can re-init.
         */
        private val initGate = AtomicBoolean(false)

        /** Singleton accessor + mutator, both routed through `INSTANCE_REF`. */
        internal var INSTANCE: Koah?
            get() = INSTANCE_REF.get()
            set(value) {
                INSTANCE_REF.set(value)
                // Keeps the gate in step with the slot. A non-null value blocks further `init`
                // calls, and null allows `init` to run again.
                initGate.set(value != null)
            }

        /**
         * Current initialized instance, or null if `init` has not been
         * called. App code should use `init`; this accessor lets other Koah
         * classes read the current instance without throwing.
         */
        @KoahInternalApi
        @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
        fun instanceOrNull(): Koah? = INSTANCE_REF.get()

        /**
         * Internal test seam to install a test-built `Koah` instance.
         * Not part of the public API.
         */
        @JvmStatic
        @KoahInternalApi
        @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
        fun installForTesting(koah: Koah?) {
            // Same effect as the `INSTANCE` setter: installing a non-null instance also closes the
            // `init` gate.
            INSTANCE_REF.set(koah)
            initGate.set(koah != null)
        }

        val instance: Koah
            get() = INSTANCE_REF.get()
                ?: error("Koah not initialized. Call Koah.init() or use Koah(context) { ... } first.")

        @JvmStatic
        internal fun init(
            publisherId: String,
            context: Context,
            baseUrl: String = KoahEnvironmentManager.effectiveBaseUrl,
            @Suppress("SameParameterValue") debug: Boolean = false,
        ) {
            // CAS gate: exactly one thread runs the build-and-install body.
            // Losers skip construction entirely so no second Koah instance
            // can ever be created.
            if (!initGate.compareAndSet(false, true)) {
                Log.w("Koah", "Koah already initialized. Ignoring init call.")
                return
            }

            // This line runs only for the call that won the gate. Ignored calls log the warning
            // above instead.
            Log.i("Koah", "Koah initialized with publisherId: \"$publisherId\", baseUrl: \"$baseUrl\", debug: $debug")

            if (publisherId.isBlank()) {
                Log.e("Koah", "\n" + """
    ════════════════════════════════════════════════════════════════
    ⚠️  WARNING: publisherId is missing or empty!

    Please set a valid publisherId in the Koah DSL block:

        Koah(context) {
            publisherId = "your-publisher-id"
        }

    Get your publisher ID from: https://app.publisher-portal.example/publisher/settings
    Documentation: https://docs.sdk-reference.example/sdk/android
    ════════════════════════════════════════════════════════════════
""".trimIndent())
            }
            // The instance is published only after `create` returns. If `create` throws, the gate
            // stays set while `INSTANCE_REF` stays null, and later `init` calls are ignored.
            INSTANCE_REF.set(create(publisherId, context, baseUrl, debug))
        }

        @JvmStatic
        internal fun create(
            publisherId: String,
            context: Context,
            baseUrl: String = KoahEnvironmentManager.effectiveBaseUrl,
            @Suppress("SameParameterValue") debug: Boolean = false,
        ): Koah {
            val config = KoahConfig(publisherId, context, baseUrl, debug)
            return Koah(
                config,
                AndroidKoahStorage(config.context),
            )
        }

        /**
         * Internal-only factory that builds a `Koah` with a caller-supplied
         * `KoahCustomStorage`, so tests can inject their own storage.
         */
        @JvmStatic
        @KoahInternalApi
        @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
        fun createForTesting(
            publisherId: String,
            context: Context,
            storage: KoahCustomStorage,
            baseUrl: String = KoahEnvironmentManager.effectiveBaseUrl,
            debug: Boolean = false,
        ): Koah = Koah(
            KoahConfig(publisherId, context, baseUrl, debug),
            storage,
        )

        // Static proxy methods that forward to the installed instance.
        internal suspend fun trackImpression(ad: KoahAd): Boolean {
            return instance.trackImpression(ad)
        }

        internal fun isAlreadyImpressed(queryExternalId: String): Boolean {
            return instance.isAlreadyImpressed(queryExternalId)
        }

        @KoahInternalApi
        @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
        suspend fun trackQueryEvent(event: KoahEvent, queryExternalId: String): Boolean {
            // The `when` is exhaustive over `KoahEvent`. Adding a subtype forces a decision here.
            val trackingEvent = when (event) {
                is KoahEvent.AdViewed ->
                    KoahTrackingEvent.AdViewed(queryExternalId)
                is KoahEvent.AdClicked ->
                    KoahTrackingEvent.AdClicked(queryExternalId)
                is KoahEvent.InlineProductNameClicked ->
                    KoahTrackingEvent.InlineProductNameClicked(queryExternalId)
                is KoahEvent.InAppBrowserClosed ->
                    KoahTrackingEvent.InAppBrowserClosed(queryExternalId)
                // Protected internal events — not tracked via the public event system
                is KoahEvent.AdServed, is KoahEvent.ImpressionTracked, is KoahEvent.NoAdFill -> return false
            }
            return instance.trackEvent(trackingEvent)
        }

        internal suspend fun submitUserReport(queryExternalId: String, reason: KoahAdReportReason): Boolean {
            return instance.submitUserReport(queryExternalId, reason)
        }

        internal suspend fun trackViewed(ad: KoahAd): Boolean {
            return instance.trackViewed(ad)
        }

        internal suspend fun fetchAd(request: KoahFetchAdRequest): KoahAd? {
            return instance.fetchAd(request)
        }

        internal suspend fun fetchExpandableContent(
            queryExternalId: String,
        ): String? {
            // Uses the nullable `INSTANCE` rather than `instance`, so an uninitialised SDK yields
            // null here instead of throwing.
            return INSTANCE?.fetcher?.fetchExpandableContent(ExpandableGeneratePayload(queryExternalId))
        }

        internal suspend fun sendPollVote(
            queryExternalId: String,
            pollOptionId: Int,
        ): PollVoteResult? {
            // Null covers both an uninitialised SDK and a missing response.
            val response = INSTANCE?.fetcher?.sendPollVote(
                PollVotePayload(queryExternalId, pollOptionId),
            ) ?: return null
            // The response carries only the percentages; the chosen option is passed through.
            return PollVoteResult(percentages = response.percentages, selectedOptionId = pollOptionId)
        }

        internal fun getCachedResult(messageId: String): AdFetchResult? {
            return instance.getCachedResult(messageId)
        }

    }

    internal suspend fun trackEvent(event: KoahTrackingEvent): Boolean {
        val payload = QueryEventPayload(
            eventType = event.eventType,
            queryExternalId = event.queryExternalId,
            time = System.currentTimeMillis(),
        )
        return fetcher.trackQueryEvent(payload)
    }

    internal suspend fun submitUserReport(queryExternalId: String, reason: KoahAdReportReason): Boolean {
        return fetcher.submitUserReport(UserReportPayload(queryExternalId, reason))
    }

    @Deprecated(
        "Use Koah.instance.requestAd(KoahAdContext, ...) instead.",
        level = DeprecationLevel.WARNING,
    )
    suspend fun fetchAd(request: KoahFetchAdRequest): KoahAd? {
        // A cached no-fill returns null without a network call, just like a miss that came back
        // empty.
        when (val cached = readCacheEntry(request.messageId)) {
            is AdFetchResult.Success -> return cached.ad
            is AdFetchResult.NoFill -> return null
            null -> {
                // Not cached, proceed with API call
            }
        }

        val apiRequest = QueryRequestPayload(
            query = request.query,
            queryResponse = request.queryResponse,
            adType = request.adType,
            options = QueryOptions(
                messageId = request.messageId,
                conversationId = request.conversationId,
            ),
        )

        val response = fetcher.fetchAd(apiRequest)

        val result: AdFetchResult = if (response != null) {
            AdFetchResult.Success(response)
        } else {
            AdFetchResult.NoFill
        }
        // No expiry is set, so this entry (fill or no-fill) stays until FIFO eviction or
        // `clearCache`.
        writeCacheEntry(request.messageId, result, expiresAtMs = null)

        return response
    }

    suspend fun requestAd(
        adContext: KoahAdContext,
        dimensions: KoahDimensions? = null,
        cacheKey: String? = null,
        experimentTag: String? = null,
        slot: String? = null,
    ): KoahAdResult {
        val outcome = executeAdRequest(adContext, null, dimensions, cacheKey, null, experimentTag, slot)
        // `fromCache` is true when the result came from the local result cache, including a cached
        // no-fill.
        val ad = outcome.ad ?: return KoahAdResult(filled = false, fromCache = outcome.fromLocalCache)
        return KoahAdResult(
            filled = true,
            fromCache = outcome.fromLocalCache || ad.fromCache == true,
            format = ad.format,
        )
    }

    @Deprecated(
        "Pass `dimensions` (or omit for unbounded) instead. `size` will be removed in a future release.",
        level = DeprecationLevel.WARNING,
    )
    suspend fun requestAd(
        adContext: KoahAdContext,
        size: KoahAdSize,
        cacheKey: String? = null,
        experimentTag: String? = null,
    ): KoahAdResult {
        val outcome = executeAdRequest(adContext, size, null, cacheKey, null, experimentTag, null)
        val ad = outcome.ad ?: return KoahAdResult(filled = false, fromCache = outcome.fromLocalCache)
        return KoahAdResult(
            filled = true,
            fromCache = outcome.fromLocalCache || ad.fromCache == true,
            format = ad.format,
        )
    }

    /**
     * Requests an ad for a static context with the given [previewFormat].
     * Routes through [executeAdRequest] so coalescing and result-cache
     * behaviour stay consistent with every other ad-fetch surface.
     */
    suspend fun requestAd(
        previewFormat: KoahPreviewFormat,
        size: KoahAdSize = KoahAdSize.MEDIUM,
        cacheKey: String? = null,
    ): KoahAdResult {
        val outcome = executeAdRequest(
            KoahAdContext.Static, size, null, cacheKey, previewFormat, null, null,
        )
        val ad = outcome.ad ?: return KoahAdResult(filled = false, fromCache = outcome.fromLocalCache)
        return KoahAdResult(
            filled = true,
            fromCache = outcome.fromLocalCache || ad.fromCache == true,
            format = ad.format,
        )
    }

    // ========================================================================
    // Prefetch API
    // ========================================================================

    /**
     * Map of cacheKey -> in-flight fetch Job. Used to coalesce
     * concurrent calls for the same cacheKey: two `prefetchAd(_,
     * cacheKey = "turn-42")` callers, or a `prefetchAd` racing a
     * `requestAd` for the same key, share a single fetcher request.
     * Entries are cleared in `invokeOnCompletion` so the map only ever
     * holds live jobs.
     */
    private val inFlightState = MutableStateFlow<Map<String, Job>>(emptyMap())

    /**
     * Start a background fetch for an ad keyed by [cacheKey].
     *
     * **Coalesces concurrent calls.** Calling `prefetchAd` twice with
     * the same `cacheKey` (or racing `prefetchAd(_, cacheKey)` against
     * `requestAd(_, cacheKey)`) returns the same in-flight `Job` and
     * issues one network request.
     *
     * Callers that want to await cache-readiness can `join()` the returned
     * `Job`. After the fetch settles, `requestAd(cacheKey = cacheKey, …)`
     * is a pure cache read.
     */
    fun prefetchAd(
        adContext: KoahAdContext,
        dimensions: KoahDimensions? = null,
        cacheKey: String,
        experimentTag: String? = null,
        slot: String? = null,
    ): Job {
        // Fast-path: cache hit returns a synthetic completed Job without
        // touching the in-flight map — there's nothing to coalesce against
        // when the result is already local.
        if (readCacheEntry(cacheKey) != null) return CompletableDeferred(Unit)

        return registerOrJoinInFlight(cacheKey) {
            submitAdRequest(adContext, null, dimensions, cacheKey, null, experimentTag, slot)
        }
    }

    @Deprecated(
        "Pass `dimensions` (or omit for unbounded) instead. `size` will be removed in a future release.",
        level = DeprecationLevel.WARNING,
    )
    fun prefetchAd(
        adContext: KoahAdContext,
        size: KoahAdSize,
        cacheKey: String,
        experimentTag: String? = null,
    ): Job {
        // `CompletableDeferred(Unit)` is already completed, so `join()` on it returns immediately.
        // It is never put in the in-flight map.
        if (readCacheEntry(cacheKey) != null) return CompletableDeferred(Unit)
        return registerOrJoinInFlight(cacheKey) {
            submitAdRequest(adContext, size, null, cacheKey, null, experimentTag, null)
        }
    }

    /**
     * Cancel any in-flight prefetch for [cacheKey].
     *
     * Idempotent. If the fetch resolves before `cancel()` is observed,
     * the cache entry still lands and a subsequent `requestAd(cacheKey =
     * cacheKey, …)` returns the cached ad.
     */
    fun cancelPrefetchAd(cacheKey: String) {
        // Cancelling the job triggers its completion handler, which removes the map entry. A fetch
        // cancelled before `writeCacheEntry` leaves nothing cached.
        inFlightState.value[cacheKey]?.cancel()
    }

    /**
     * Atomically find-or-insert an in-flight `Job` under `inFlightState`.
     * Uses a compare-and-set on the StateFlow value so two concurrent
     * callers can't both miss and both run the fetch.
     *
     * The new job is created lazily and its `block()` waits on a gate that
     * is only opened after the job has been registered in the map. A job
     * that loses the CAS is cancelled before it ever starts, so no fetch
     * runs outside the map and the cleanup in `invokeOnCompletion` always
     * finds its own entry.
     */
    private fun registerOrJoinInFlight(
        cacheKey: String,
        block: suspend () -> Unit,
    ): Job {
        while (true) {
            val snapshot = inFlightState.value
            // An entry that has completed or been cancelled is treated as absent. It gets replaced
            // rather than returned, even if its own cleanup has not run yet. A lazy job that is not
            // started yet is not active, but is still joined.
            snapshot[cacheKey]?.let { existing ->
                if (!existing.isCompleted && !existing.isCancelled) return existing
            }
            val gate = CompletableDeferred<Unit>()
            // The job is lazy and waits on `gate`, so no fetch can start before the job is in the
            // map. A job that loses the compare-and-set is cancelled without ever running `block`.
            val newJob = coroutineScope.launch(start = CoroutineStart.LAZY) {
                // Wait for the outer registration to complete before doing
                // real work.
                gate.await()
                block()
            }
            val updated = snapshot + (cacheKey to newJob)
            // Only the caller whose compare-and-set succeeds publishes its job. A loser re-reads
            // the map on the next loop pass and either joins the job that won or retries with a
            // fresh snapshot.
            if (inFlightState.compareAndSet(snapshot, updated)) {
                // Install cleanup BEFORE unlocking the gate so a coroutine
                // that completes immediately still removes itself from the
                // map. CAS the removal symmetric to CAS insertion.
                newJob.invokeOnCompletion {
                    // Removes the entry only if it is still this job. A newer job registered under
                    // the same key after this one went inactive is left in place.
                    inFlightState.update { current ->
                        if (current[cacheKey] === newJob) current - cacheKey else current
                    }
                }
                // The order here matters. Cleanup is attached first, then the gate opens, then the
                // job starts. If the job started earlier, it could finish before
                // `invokeOnCompletion` was installed and leave a dead entry in the map.
                gate.complete(Unit)
                newJob.start()
                return newJob
            }
            // CAS lost; no one can see the never-started newJob. Cancel it
            // so it doesn't leak as a child of `coroutineScope`, then loop
            // and re-observe.
            newJob.cancel()
        }
    }

    /**
     * Internal result of an [executeAdRequest] call. Splits the
     * user-meaningful `ad` from the [fromLocalCache] flag so the
     * public [requestAd] can OR the result-cache-hit flag with the
     * server-set [KoahAd.fromCache] flag.
     */
    data class AdRequestOutcome(val ad: KoahAd?, val fromLocalCache: Boolean)

    internal suspend fun executeAdRequest(
        adContext: KoahAdContext,
        size: KoahAdSize?,
        dimensions: KoahDimensions?,
        cacheKey: String?,
        previewFormat: KoahPreviewFormat? = null,
        experimentTag: String? = null,
        slot: String? = null,
    ): AdRequestOutcome {
        // Per-`cacheKey` serialization: if there's an in-flight fetch for
        // this key, join it (don't fetch again).
        if (cacheKey != null) {
            // The order is cache first, then join any active prefetch for the key, then read the
            // cache again. If the joined job was cancelled or cached nothing, execution falls
            // through to a fresh fetch.
            readCacheEntry(cacheKey)?.let {
                return AdRequestOutcome(
                    ad = (it as? AdFetchResult.Success)?.ad,
                    fromLocalCache = true,
                )
            }
            val existing = inFlightState.value[cacheKey]
            // A registered prefetch that has not started yet is not active, but is joined too.
            if (existing != null && !existing.isCompleted && !existing.isCancelled) {
                existing.join()
                readCacheEntry(cacheKey)?.let {
                    return AdRequestOutcome(
                        ad = (it as? AdFetchResult.Success)?.ad,
                        fromLocalCache = true,
                    )
                }
            }
        }
        /**
         * This fetch is not registered in `inFlightState`. Only `prefetchAd` and `prefetch` jobs
         * are joinable by other callers.
         */
        val ad = submitAdRequest(adContext, size, dimensions, cacheKey, previewFormat, experimentTag, slot)
        return AdRequestOutcome(ad = ad, fromLocalCache = false)
    }

    private suspend fun submitAdRequest(
        adContext: KoahAdContext,
        size: KoahAdSize?,
        dimensions: KoahDimensions?,
        cacheKey: String?,
        previewFormat: KoahPreviewFormat? = null,
        experimentTag: String? = null,
        slot: String? = null,
    ): KoahAd? {
        val ad = fetcher.requestAd(
            AdRequestPayload(
                context = adContext.toPayload(),
                size = size?.wireValue,
                dimensions = dimensions.toPayload(),
                // Without a size (dimensions-only), or when the size has no
                // format list, every supported format is requested.
                supportedFormats = size?.supportedFormats() ?: ALL_SUPPORTED_FORMATS,
                previewFormat = previewFormat?.wireValue,
                experimentTag = experimentTag,
                slot = slot,
            ),
        )
        // Cache the outcome (fill or no-fill) under the cacheKey, honouring
        // the ad's expiry when it has one.
        if (cacheKey != null) {
            val result: AdFetchResult = if (ad != null) {
                AdFetchResult.Success(ad)
            } else {
                AdFetchResult.NoFill
            }
            // Fill and no-fill are both cached, so a no-fill also short-circuits later requests
            // for the key until it expires, is evicted or is cleared. The expiry comes only from
            // the ad's own `expiresAt`.
            writeCacheEntry(cacheKey, result, parseExpiresAtMs(ad?.expiresAt))
        }
        return ad
    }

    /**
     * Non-triggering read of a cache entry. Expired entries are treated as
     * misses, so the value is `null` when no entry exists or the stored
     * entry has expired.
     */
    internal fun peekCacheEntry(cacheKey: String): AdFetchResult? = readCacheEntry(cacheKey)

    /**
     * Prefer `prefetchAd(KoahAdContext.Conversation(query, answer = queryResponse), cacheKey = messageId)`.
     */
    @Deprecated(
        "Use prefetchAd(KoahAdContext.Conversation(query, answer = queryResponse), cacheKey = messageId) instead.",
        level = DeprecationLevel.WARNING,
    )
    fun prefetch(
        query: String,
        queryResponse: String,
        messageId: String,
        conversationId: String? = null,
    ): Job {
        // If already cached, return completed job
        if (readCacheEntry(messageId) != null) {
            // `CompletableDeferred(Unit)` is already completed, so `join()` on it returns
            // immediately. It is never put in the in-flight map.
            return CompletableDeferred(Unit)
        }

        return registerOrJoinInFlight(messageId) {
            // `fetchAd` writes its own cache entry under `messageId`, which is the same key this
            // job is registered under.
            fetchAd(
                KoahFetchAdRequest(
                    query = query,
                    queryResponse = queryResponse,
                    adType = "auto",
                    messageId = messageId,
                    conversationId = conversationId,
                ),
            )
        }
    }

    /**
     * Prefer `Koah.instance.requestAd(KoahAdContext.Conversation(...), cacheKey = messageId)`.
     */
    @Deprecated(
        "Use Koah.instance.requestAd(KoahAdContext.Conversation(...), cacheKey = messageId) instead.",
        level = DeprecationLevel.WARNING,
    )
    suspend fun resolveAd(
        query: String,
        queryResponse: String,
        messageId: String,
        conversationId: String? = null,
    ): KoahAdState {
        // Check cache first (fast path)
        readCacheEntry(messageId)?.let { return it.toState() }

        // Start or join the coalesced prefetch for this messageId, wait for
        // it to settle, then read the result from the cache.
        val job = prefetch(query, queryResponse, messageId, conversationId)
        // Once the job settles, an empty cache (cancelled fetch, expired entry) is reported as
        // `NoFill`, not `Idle`.
        job.join()
        return readCacheEntry(messageId)?.toState() ?: KoahAdState.NoFill
    }

    /**
     * @deprecated Use [cancelPrefetchAd] instead.
     */
    @Deprecated("Use cancelPrefetchAd(cacheKey) instead.", ReplaceWith("cancelPrefetchAd(messageId)"))
    fun cancelPrefetch(messageId: String) {
        cancelPrefetchAd(messageId)
    }

    /**
     * Returns the state of the cached result for the given messageId, or
     * `Idle` when nothing (unexpired) is cached.
     */
    internal fun peekAdState(messageId: String): KoahAdState {
        readCacheEntry(messageId)?.let { return it.toState() }
        return KoahAdState.Idle
    }

    /**
     * Direct cache read, returning the cached `KoahAd` (if any) without triggering a fetch.
     */
    internal fun peekCachedAd(messageId: String): KoahAd? =
        (readCacheEntry(messageId) as? AdFetchResult.Success)?.ad

    /**
     * Fetches an AdMob ad for a conversation turn, serving it from the
     * result cache (keyed by messageId) when present.
     */
    @KoahInternalApi
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    suspend fun fetchAdMobAd(request: KoahFetchAdRequest): KoahAd? {
        when (val cached = readCacheEntry(request.messageId)) {
            is AdFetchResult.Success -> return cached.ad
            is AdFetchResult.NoFill -> return null
            null -> {
                // Not cached, proceed with API call
            }
        }

        val apiRequest = AdMobAdRequestPayload(
            context = AdMobContext(
                type = "conversation",
                question = request.query,
                answer = request.queryResponse,
                externalConversationId = request.conversationId,
            ),
        )

        val response = fetcher.fetchAdMobAd(apiRequest)

        val result: AdFetchResult = if (response != null) {
            AdFetchResult.Success(response)
        } else {
            AdFetchResult.NoFill
        }
        // No expiry is set, so this entry (fill or no-fill) stays until FIFO eviction or
        // `clearCache`.
        writeCacheEntry(request.messageId, result, expiresAtMs = null)

        return response
    }

    /**
     * Get cached result for a messageId, if available.
     */
    internal fun getCachedResult(messageId: String): AdFetchResult? {
        return readCacheEntry(messageId)
    }

    /**
     * Clear all cached ad results.
     */
    fun clearCache() {
        // The map is replaced directly and nothing is emitted on `cacheUpdates`. Fetches still in
        // flight write their results into the new empty map when they finish.
        cacheState.value = LinkedHashMap()
    }

}

/**
 * Parse an ISO-8601 `expires_at` timestamp (UTC, `Z` suffix) into epoch millis.
 * Returns `null` for blank input or when no supported format matches.
 * Supported formats:
 *
 *   - `yyyy-MM-dd'T'HH:mm:ss.SSS'Z'` (with fractional seconds)
 *   - `yyyy-MM-dd'T'HH:mm:ss'Z'` (no fractional seconds)
 */
internal fun parseExpiresAtMs(iso8601: String?): Long? {
    if (iso8601.isNullOrBlank()) return null
    // Try fractional first, then no-fractional.
    val formats = arrayOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
    )
    val tz = TimeZone.getTimeZone("UTC")
    for (pattern in formats) {
        try {
            val sdf = SimpleDateFormat(pattern, Locale.US).apply {
                // Pins UTC; otherwise the quoted Z is plain text and the device zone shifts the
                // result.
                timeZone = tz
            }
            // parse needs only a matching prefix, so any text after the Z is ignored.
            val date = sdf.parse(iso8601)
            if (date != null) return date.time
        } catch (_: ParseException) {
            // try next format
        } catch (_: Exception) {
            // try next format
        }
    }
    return null
}
