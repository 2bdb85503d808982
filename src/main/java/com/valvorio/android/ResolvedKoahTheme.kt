package com.valvorio.android

import androidx.annotation.RestrictTo
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp

/**
 * Resolved theme snapshot holding the final color, typography and dimension values.
 */
@KoahInternalApi
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public data class ResolvedKoahTheme(
    val accent: Color,
    val accentStrong: Color,
    val onAccent: Color,
    val fontFamily: FontFamily?,
    val cornerRadius: Dp,
    val isDark: Boolean,
    val textPrimary: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    val surface: Color,
    val border: Color,
    val surfaceSubtle: Color,
    val inkOverlayStrong: Color,
    val inkOverlaySubtle: Color,
    val mediaCornerRadius: Dp,
    val ctaCornerRadius: Dp,
    val cardPadding: Dp,
    val gap: Dp,
)
