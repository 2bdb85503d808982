package com.valvorio.android.internal.viewmodels

import com.valvorio.android.Koah
import com.valvorio.android.KoahAd
import com.valvorio.android.KoahFetchAdRequest
import com.valvorio.android.PollVoteResult

/**
 * Default implementation that delegates to `Koah` object.
 */
internal class DefaultAdFetcher : KoahAdFetchable {
    /**
     * Returns null when the server has no ad for the request.
     */
    override suspend fun fetchAd(request: KoahFetchAdRequest): KoahAd? = Koah.fetchAd(request)
    /**
     * Overrides the interface default, which always returns null.
     */
    override suspend fun fetchExpandableContent(queryExternalId: String): String? {
        return Koah.fetchExpandableContent(queryExternalId)
    }

    override suspend fun sendPollVote(queryExternalId: String, pollOptionId: Int): PollVoteResult? {
        return Koah.sendPollVote(queryExternalId, pollOptionId)
    }
}
