/*
 * Serializable request body that wraps one AdMobContext under the JSON key context.
 */
package com.valvorio.android

import kotlinx.serialization.Serializable

@Serializable
internal data class AdMobAdRequestPayload(
    val context: AdMobContext,
)
