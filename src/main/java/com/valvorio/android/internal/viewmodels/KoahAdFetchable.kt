package com.valvorio.android.internal.viewmodels

import com.valvorio.android.KoahAd
import com.valvorio.android.KoahFetchAdRequest
import com.valvorio.android.PollVoteResult

/**
 * Interface for fetching ads.
 *
 * @see DefaultAdFetcher for the default implementation that delegates to [Koah].
 */
interface KoahAdFetchable {
    /**
     * Fetches an ad using the provided request.
     *
     * @param request The ad request.
     * @return The fetched [KoahAd], or null if no ad is available.
     */
    suspend fun fetchAd(request: KoahFetchAdRequest): KoahAd?

    /**
     * Fetches expandable content for the given query ID.
     *
     * @param queryExternalId The query external ID to fetch content for.
     * @return The content, or null if unavailable.
     */
    suspend fun fetchExpandableContent(queryExternalId: String): String? = null

    /**
     * Sends a poll vote for the given query ID.
     *
     * @param queryExternalId The query external ID.
     * @param pollOptionId The selected poll option ID.
     * @return The poll vote result, or null.
     */
    suspend fun sendPollVote(queryExternalId: String, pollOptionId: Int): PollVoteResult? = null
}
