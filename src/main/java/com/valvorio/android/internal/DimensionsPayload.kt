/*
 * Serializable pair of optional size limits, each defaulting to null.
 */
package com.valvorio.android.internal

import kotlinx.serialization.Serializable

@Serializable
internal data class DimensionsPayload(
    val maxWidth: Int? = null,
    val maxHeight: Int? = null,
)
