/*
 * Answers every fetcher call from constructor values, ignoring request arguments except the poll
 * option id, which is written into the returned vote result.
 */
package com.valvorio.android.internal

import com.valvorio.android.KoahAd
import com.valvorio.android.KoahFetchAdRequest
import com.valvorio.android.PollVoteResult
import com.valvorio.android.internal.viewmodels.KoahAdFetchable

/**
 * A mock implementation of [KoahAdFetchable] that returns fixed values.
 */
internal class MockAdFetcher(
    private val mockAd: KoahAd,
    private val mockExpandedContent: String? = null,
    private val mockPollVoteResult: PollVoteResult? = null
) : KoahAdFetchable {
    override suspend fun fetchAd(request: KoahFetchAdRequest): KoahAd? = mockAd

    override suspend fun fetchExpandableContent(queryExternalId: String): String? = mockExpandedContent

    /**
     * Null stays null; voting option 3 yields the stored result with selectedOptionId set to 3.
     */
    override suspend fun sendPollVote(queryExternalId: String, pollOptionId: Int): PollVoteResult? = mockPollVoteResult?.copy(selectedOptionId = pollOptionId)
}
