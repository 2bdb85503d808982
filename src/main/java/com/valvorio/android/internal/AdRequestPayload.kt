/*
 * Holds the body of an ad request for kotlinx.serialization: context and supported formats are
 * required, and every other field defaults to null or false.
 */
package com.valvorio.android.internal

import kotlinx.serialization.Serializable

/**
 * Constructor defaults let callers, and decoded input, leave the optional fields out.
 */
@Serializable
internal data class AdRequestPayload(
    val context: AdContextPayload,
    val size: String? = null,
    val dimensions: DimensionsPayload? = null,
    val supportedFormats: List<String>,
    val blockerDetected: Boolean = false,
    val previewFormat: String? = null,
    val experimentTag: String? = null,
    val slot: String? = null
)
