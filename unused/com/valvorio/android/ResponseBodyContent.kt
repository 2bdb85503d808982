/*
 * Renders a response body inside a column. A null or zero-length body becomes a muted, monospaced
 * 12sp "nil" placeholder, and any other body is handed to CodeBlock at full width.
 */
package com.valvorio.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.valvorio.android.internal.NetworkRequest

@Composable
internal fun ColumnScope.ResponseBodyContent(request: NetworkRequest) {
    // isNullOrEmpty treats a missing body and a zero-length body alike, so both show the
    // placeholder instead of an empty block.
    if (request.response.body.isNullOrEmpty()) {
        Text(
            text = "nil",
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall.copy(
                fontFamily = FontFamily.Monospace,
                fontSize = 12.sp
            )
        )
    } else {
        // In this branch the body has at least one character, so CodeBlock always gets text to
        // show.
        CodeBlock(content = request.response.body, modifier = Modifier.fillMaxWidth())
    }
}
