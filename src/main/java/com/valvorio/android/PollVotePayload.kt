/*
 * Serializable pair of a query's external id and a poll option id.
 */
package com.valvorio.android

import kotlinx.serialization.Serializable

@Serializable
data class PollVotePayload(
    val queryExternalId: String,
    val pollOptionId: Int,
)
