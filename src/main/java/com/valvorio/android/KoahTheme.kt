package com.valvorio.android

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Every field has a default, so KoahTheme() means an AUTO color scheme and 19 dp corners.
 */
data class KoahTheme(
    val colorScheme: KoahColorScheme = KoahColorScheme.AUTO,
    val accentColor: Color? = null,
    val fontFamily: FontFamily? = null,
    val cornerRadius: Dp = 19.dp,
)
