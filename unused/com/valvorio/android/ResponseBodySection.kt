/*
 * Builds the "Response Body" detail section from the body view and a copy action, passing the
 * caller's clipboard manager and context through to the button.
 */
package com.valvorio.android

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ClipboardManager
import com.valvorio.android.internal.NetworkRequest

@Composable
internal fun LazyItemScope.ResponseBodySection(
    request: NetworkRequest,
    clipboardManager: ClipboardManager,
    context: Context
) {
    DetailSection(
        title = "Response Body",
        content = { ResponseBodyContent(request) },
        actions = if (request.response.body.isNullOrEmpty()) null else {
            { ResponseBodyCopyButton(clipboardManager, request, context) }
        }
    )
}
