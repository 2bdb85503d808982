/*
 * Holds fixed dark-mode Compose colors as one shared object, grouped into text, surface, border
 * and overlay roles.
 */
package com.valvorio.android

import androidx.compose.ui.graphics.Color

/**
 * Dark-mode color palette.
 */
internal object DarkPalette {
    val textPrimary = Color(0xFFFFFFFF)
    val textSecondary = Color(0xA3E9E9EB)
    val textTertiary = Color(0xFF8F8F8F)
    val surface = Color(0xFF1B1B1F)
    val border = Color(0xFF3A3A3F)
    val surfaceSubtle = Color(0xFF24242A)
    /**
     * Each value is an ARGB literal, so both overlays are translucent white.
     */
    val inkOverlayStrong = Color(0x14FFFFFF)
    val inkOverlaySubtle = Color(0x0AFFFFFF)
}
