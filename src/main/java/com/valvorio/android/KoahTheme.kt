/*
 * ProvideKoahTheme turns a caller's KoahTheme into a ResolvedKoahTheme and publishes it through
 * LocalKoahTheme to the composables it wraps. resolveTheme first settles dark or light, where AUTO
 * follows the system setting. It then derives the accent colors and takes each text, surface,
 * border and overlay color from the matching palette.
 */
package com.valvorio.android

import androidx.annotation.RestrictTo
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A null accentColor resolves to DEFAULT_ACCENT, while fontFamily passes through unchanged, null
 * included.
 */
data class KoahTheme(
    val colorScheme: KoahColorScheme = KoahColorScheme.AUTO,
    val accentColor: Color? = null,
    val fontFamily: FontFamily? = null,
    val cornerRadius: Dp = 19.dp,
)

/**
 * Defaults to the theme resolved from KoahTheme() in light mode, so reads outside ProvideKoahTheme
 * still get a complete theme.
 */
@KoahInternalApi
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
val LocalKoahTheme: ProvidableCompositionLocal<ResolvedKoahTheme> =
    compositionLocalOf { defaultResolvedTheme(false) }

@Composable
fun ProvideKoahTheme(
    theme: KoahTheme = KoahTheme(),
    content: @Composable () -> Unit,
) {
    val systemDark = isSystemInDarkTheme()
    // Keyed on both the theme and system dark mode, so resolution reruns only when either changes;
    // since KoahTheme is a data class, an equal theme built anew does not recompute.
    val resolved = remember(theme, systemDark) {
        resolveTheme(theme, systemDark)
    }
    CompositionLocalProvider(LocalKoahTheme provides resolved) {
        content()
    }
}

private fun resolveTheme(theme: KoahTheme, systemDark: Boolean): ResolvedKoahTheme {
    val isDark = when (theme.colorScheme) {
        KoahColorScheme.LIGHT -> false
        KoahColorScheme.DARK -> true
        KoahColorScheme.AUTO -> systemDark
    }

    val accent = theme.accentColor ?: DEFAULT_ACCENT
    val accentStrong = if (isDark) {
        // In dark mode the accent is blended 65% of the way toward the dark palette's primary text
        // color.
        lerp(accent, DarkPalette.textPrimary, 0.65f)
    } else {
        accent
    }

    // onAccent is derived from accentStrong rather than accent, so it contrasts with the color
    // actually used in the current mode; the media radius, CTA radius, padding and gap are fixed
    // here, not taken from KoahTheme.
    return ResolvedKoahTheme(
        accent = accent,
        accentStrong = accentStrong,
        onAccent = readableOn(accentStrong),
        fontFamily = theme.fontFamily,
        cornerRadius = theme.cornerRadius,
        isDark = isDark,
        textPrimary = if (isDark) DarkPalette.textPrimary else LightPalette.textPrimary,
        textSecondary = if (isDark) DarkPalette.textSecondary else LightPalette.textSecondary,
        textTertiary = if (isDark) DarkPalette.textTertiary else LightPalette.textTertiary,
        surface = if (isDark) DarkPalette.surface else LightPalette.surface,
        border = if (isDark) DarkPalette.border else LightPalette.border,
        surfaceSubtle = if (isDark) DarkPalette.surfaceSubtle else LightPalette.surfaceSubtle,
        inkOverlayStrong = if (isDark) DarkPalette.inkOverlayStrong else LightPalette.inkOverlayStrong,
        inkOverlaySubtle = if (isDark) DarkPalette.inkOverlaySubtle else LightPalette.inkOverlaySubtle,
        mediaCornerRadius = 10.dp,
        ctaCornerRadius = 999.dp,
        cardPadding = 14.dp,
        gap = 12.dp,
    )
}

/**
 * KoahTheme() uses AUTO, so the isDark argument alone decides the mode.
 */
internal fun defaultResolvedTheme(isDark: Boolean): ResolvedKoahTheme =
    resolveTheme(KoahTheme(), isDark)

// Black or white, whichever reads better on the given background.
internal fun readableOn(background: Color): Color =
    if (background.luminance() > 0.5f) Color.Black else Color.White

private val DEFAULT_ACCENT = Color(0xFF0D0D0D)
