/*
 * Shows a small copy button that puts the request's response body on the clipboard and confirms
 * with a short Toast. The caller supplies the clipboard manager and the Android context, so this
 * composable keeps no state of its own.
 */
package com.valvorio.android

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.valvorio.android.internal.NetworkRequest

@Composable
internal fun RowScope.ResponseBodyCopyButton(
    clipboardManager: ClipboardManager,
    request: NetworkRequest,
    context: Context
) {
    // Each click does two steps in order: it writes to the clipboard first, then shows the Toast,
    // so the message appears only after the text has been set.
    IconButton(
        onClick = {
            clipboardManager.setText(AnnotatedString(request.response.body))
            Toast.makeText(context, "Copied response body", Toast.LENGTH_SHORT).show()
        },
        modifier = Modifier.size(24.dp)
    ) {
        // The 16dp icon sits inside the 24dp button, which leaves a small touch margin around the
        // glyph.
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = "Copy response body",
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }
}
