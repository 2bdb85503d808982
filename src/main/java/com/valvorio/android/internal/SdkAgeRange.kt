/*
 * Serializable optional min and max bounds plus update text; each field defaults to null when
 * absent while decoding.
 */
package com.valvorio.android.internal

import kotlinx.serialization.Serializable

@Serializable
data class SdkAgeRange(
    val min: Int? = null,
    val max: Int? = null,
    val updatedAt: String? = null,
)
