package com.valvorio.android

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// ─── Style Config ────────────────────────────────────────────────────────────

/**
 * Compose-ready style configuration for the Koah card.
 *
 * All visual properties use Compose-native types — never raw strings.
 * Build one with the defaults and override only what you need:
 *
 * ```kotlin
 * val style = KoahCardStyle(
 *     primaryColor = Color(0xFFFF9800),
 *     ctaFullWidth = true,
 * )
 * ```
 *
 * Colors can also be taken from your app's Material3 color scheme:
 *
 * ```kotlin
 * val style = KoahCardStyle(primaryColor = MaterialTheme.colorScheme.primary)
 * ```
 */
data class KoahCardStyle(
    // Colors — optional, null by default
    val primaryColor: Color? = null,

    // Text styles
    val bodyStyle: TextStyle = TextStyle.Default,
    val captionStyle: TextStyle = TextStyle.Default,
    val captionSecondaryStyle: TextStyle = TextStyle.Default,

    // Caption icon
    val captionIconSize: Dp = 38.dp,

    // CTA button
    val ctaCornerRadius: Dp = 50.dp,
    val ctaBackgroundColor: Color = Color(0xFF0D0D0D),
    val ctaTextColor: Color = Color.White,
    val ctaFullWidth: Boolean = false,

    // Image
    val imageCornerRadius: Dp = 10.dp,

    // Vertical gap between content blocks
    val verticalGap: Dp = 12.dp,

    // Card background, corner radius and padding
    val cardBackgroundColor: Color = Color.White,
    val cardBorderRadius: Dp = 19.dp,
    val cardPadding: Dp = 12.dp,
)
