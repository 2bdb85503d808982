/*
 * Serializable body holding one query identifier, encoded under the property name queryExternalId.
 */
package com.valvorio.android

import kotlinx.serialization.Serializable

@Serializable
internal data class ImpressionPayload(val queryExternalId: String)
