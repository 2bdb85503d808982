/*
 * Fixed light-mode Compose colors, given as 0xAARRGGBB values.
 */
package com.valvorio.android

import androidx.compose.ui.graphics.Color

/** Light-mode colors. */
internal object LightPalette {
    val textPrimary = Color(0xFF0D0D0D)
    val textSecondary = Color(0xFF6B7280)
    val textTertiary = Color(0xFF8F8F8F)
    val surface = Color(0xFFFFFFFF)
    val border = Color(0xFFE8E8E8)
    val surfaceSubtle = Color(0xFFF9F9F9)
    /**
     * Alpha 0x0D is about 5% opacity, and the subtle overlay's 0x05 is about 2%.
     */
    val inkOverlayStrong = Color(0x0D0D0D0D)
    val inkOverlaySubtle = Color(0x050D0D0D)
}
