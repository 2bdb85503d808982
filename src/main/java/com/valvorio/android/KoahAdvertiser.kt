/*
 * Serializable advertiser details; the JSON keys root_domain and icon_url map to camel-case
 * properties, and every field is optional with a null default.
 */
package com.valvorio.android

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class KoahAdvertiser(
    @SerialName("root_domain")
    val rootDomain: String? = null,
    @SerialName("icon_url")
    val iconUrl: String? = null,
    val name: String? = null,
)
