/*
 * Serializable product whose only field, name, defaults to null when missing.
 */
package com.valvorio.android

import kotlinx.serialization.Serializable

@Serializable
data class KoahProduct(
    val name: String? = null
)
