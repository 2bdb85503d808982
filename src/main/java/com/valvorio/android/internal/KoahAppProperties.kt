/*
 * Holds app, device, network and timing metadata as one kotlinx-serializable record; every field
 * except deviceType and createdAt defaults to null.
 */
package com.valvorio.android.internal

import java.util.Date
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * deviceType and createdAt are always encoded, even at their defaults; createdAt takes the
 * construction time in epoch milliseconds, so copy() keeps the original timestamp.
 */
@Serializable
internal data class KoahAppProperties(
    // Metadata
    @EncodeDefault(EncodeDefault.Mode.ALWAYS)
    val deviceType: String = "Mobile",
    
    // Optional: default to null; null values are not encoded unless defaults are encoded
    val appBuild: String? = null,
    val appName: String? = null,
    val appNamespace: String? = null,
    val appVersion: String? = null,

    // Device info:
    val deviceManufacturer: String? = null,
    val deviceName: String? = null,
    val osName: String? = null,
    val osVersion: String? = null,
    val deviceModel: String? = null,
    val isEmulator: Boolean? = null,

    // Network/Context:
    val isLocationEnabled: Boolean? = null,
    val ipAddress: String? = null,
    val userAgent: String? = null,
    val locale: String? = null,
    val radioTechnology: String? = null,

    // Timing:
    @EncodeDefault(EncodeDefault.Mode.ALWAYS)
    val createdAt: Long = Date().time
)
