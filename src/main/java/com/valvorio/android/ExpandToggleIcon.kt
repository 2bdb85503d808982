/*
 * Draws the arrow that reflects a shared expanded flag: an up arrow labelled "Collapse" when the
 * flag is true, and a down arrow labelled "Expand" when it is false. It only reads the state, and
 * the caller changes it.
 */
package com.valvorio.android

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ExpandToggleIcon(isResponseExpanded: MutableState<Boolean>) {
    // Reading the value here makes this composable recompose when the flag flips elsewhere, so the
    // arrow and its label switch together.
    val expanded = isResponseExpanded.value
    Icon(
        imageVector = if (expanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
        contentDescription = if (expanded) "Collapse" else "Expand",
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.primary
    )
}
