/*
 * Serializable record of one image variant: URL plus pixel width and height.
 */
package com.valvorio.android

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding needs all three keys.
 */
@Serializable
data class KoahImageVariant(
    val url: String,
    val width: Int,
    val height: Int,
)
