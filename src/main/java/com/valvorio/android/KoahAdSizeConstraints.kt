package com.valvorio.android

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Minimum and maximum dimensions for ad cards.
 */
object KoahAdSizeConstraints {
    /**
     * Keep each minimum below its maximum. Widths and heights are bounded separately.
     */
    val MIN_WIDTH: Dp = 220.dp
    val MAX_WIDTH: Dp = 1000.dp
    val MIN_HEIGHT: Dp = 280.dp
    val MAX_HEIGHT: Dp = 1000.dp
}
