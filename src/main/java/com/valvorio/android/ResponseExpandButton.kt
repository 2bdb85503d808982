/*
 * Wraps the toggle icon in a 24dp button that inverts the same MutableState it passes to the icon,
 * so one click updates the caller's flag and redraws the arrow.
 */
package com.valvorio.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.ResponseExpandButton(isResponseExpanded: MutableState<Boolean>) {
    IconButton(
        onClick = remember { { isResponseExpanded.value = !isResponseExpanded.value } },
        modifier = Modifier.size(24.dp)
    ) {
        ExpandToggleIcon(isResponseExpanded)
    }
}
