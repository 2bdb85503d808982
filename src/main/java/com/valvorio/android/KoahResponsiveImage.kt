/*
 * Serializable image record with its pixel size, content type (read from "content_type") and
 * variants, which default to none.
 */
package com.valvorio.android

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class KoahResponsiveImage(
    val url: String,
    val width: Int,
    val height: Int,
    @SerialName("content_type")
    val contentType: String,
    val variants: List<KoahImageVariant> = emptyList(),
)
