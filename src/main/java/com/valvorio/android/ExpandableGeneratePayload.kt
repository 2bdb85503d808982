/*
 * Serializable body that carries a single query identifier string.
 */
package com.valvorio.android

import kotlinx.serialization.Serializable

@Serializable
internal data class ExpandableGeneratePayload(val queryExternalId: String)
