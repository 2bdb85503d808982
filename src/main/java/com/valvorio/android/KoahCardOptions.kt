package com.valvorio.android

/**
 * Config-level options for the Koah card system.
 */
data class KoahCardOptions(
    /** Whether product highlight is enabled. Default: true. */
    val enableProductHighlight: Boolean = true,
)
