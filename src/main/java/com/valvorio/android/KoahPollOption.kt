/*
 * Serializable poll option with a required id and text, whose position defaults to 0 when missing.
 */
package com.valvorio.android

import kotlinx.serialization.Serializable

@Serializable
data class KoahPollOption(
    val id: Int,
    val text: String,
    val position: Int = 0
)
