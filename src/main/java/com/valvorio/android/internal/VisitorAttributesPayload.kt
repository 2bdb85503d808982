/*
 * Serializable payload holding an optional SDK age range, null by default.
 */
package com.valvorio.android.internal

import kotlinx.serialization.Serializable

@Serializable
internal data class VisitorAttributesPayload(
    val sdkAgeRange: SdkAgeRange? = null
)
