package com.valvorio.android

/**
 * Represents the result of a poll vote submission
 */
data class PollVoteResult(
    val percentages: Map<Int, Int>, // optionId -> percentage
    val selectedOptionId: Int,
)
