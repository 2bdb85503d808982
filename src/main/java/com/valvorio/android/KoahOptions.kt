/*
 * Serializable options whose navigationType maps to the "navigation_type" key and defaults to null
 * when missing.
 */
package com.valvorio.android

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class KoahOptions(
    @SerialName("navigation_type") val navigationType: String? = null
)
