/*
 * Kotlinx-serializable wrapper holding a map of integer keys to integer percentages.
 */
package com.valvorio.android

import kotlinx.serialization.Serializable

@Serializable
internal data class PollVoteResponse(val percentages: Map<Int, Int>)
