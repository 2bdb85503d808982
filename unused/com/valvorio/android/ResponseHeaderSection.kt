/*
 * Shows response metadata in a detail section whose expanded flag is shared with its toggle
 * button, so a click on the button changes what this section receives.
 */
package com.valvorio.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.valvorio.android.internal.NetworkRequest

@Composable
internal fun LazyItemScope.ResponseHeaderSection(
    request: NetworkRequest,
    isResponseExpanded: MutableState<Boolean>
) {
    // Status code and duration come first, then each header pair in map order; for example, a 200
    // that took 35 gives "200" and "35ms".
    val items = listOf(
        "Status Code" to "${request.response.statusCode}",
        "Duration" to "${request.response.duration}ms"
    ) + request.response.headers.toList()

    DetailSection(
        title = "Response",
        items = items,
        actions = { ResponseExpandButton(isResponseExpanded) },
        expanded = isResponseExpanded.value
    )
}
