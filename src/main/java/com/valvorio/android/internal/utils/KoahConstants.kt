/*
 * Dp spacing values for modal layouts; only the horizontal padding is public, the others internal.
 */
package com.valvorio.android.internal.utils

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Modal geometry constants
val kModalHorizontalPadding: Dp = 24.dp
internal val kModalContentSpacing: Dp = 10.dp
internal val kModalBottomPadding: Dp = 8.dp
internal val kModalFormMainContentVerticalPadding: Dp = 15.dp
