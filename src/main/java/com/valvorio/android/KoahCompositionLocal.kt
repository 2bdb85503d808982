package com.valvorio.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Reads outside any provider get null. As a static local, a new value recomposes the whole
 * subtree.
 */
val LocalKoah: ProvidableCompositionLocal<Koah?> = staticCompositionLocalOf { null }

@Composable
fun ProvideKoah(koah: Koah? = null, content: @Composable () -> Unit) {
    // If we got a non-null koah passed explicitly use it
    // Else if LocalKoah is null use the globalKoah
    // Else don't override anything
    if (koah != null || LocalKoah.current == null) {
        CompositionLocalProvider(LocalKoah provides (koah ?: Koah.instance)) {
            content()
        }
    } else {
        content()
    }
}
