/*
 * Decodes JSON whose expanded_content field is required, because the property has no default.
 */
package com.valvorio.android

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ExpandableGenerateResponse(
    @SerialName("expanded_content") val expandedContent: String,
)
