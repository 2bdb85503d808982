package com.valvorio.android

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Click action attached to a Koah surface.
 *
 * Discriminated union — the wire format uses `{"type": "survey", ...}`.
 */
@Serializable(with = KoahOnClickActionSerializer::class)
sealed class KoahOnClickAction {
    /**
     * Survey action — a question with its answer options and a countdown
     * (10 seconds unless the payload says otherwise).
     */
    @Serializable
    data class Survey(
        val question: String,
        val options: List<String>,
        @SerialName("countdown_seconds") val countdownSeconds: Int = 10,
    ) : KoahOnClickAction()

    /**
     * Fallback for action types this SDK doesn't recognize.
     */
    @Serializable
    data object Unknown : KoahOnClickAction()
}
