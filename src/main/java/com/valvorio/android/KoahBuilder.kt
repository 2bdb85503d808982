/*
 * Runs the block against a fresh KoahDsl, then calls build once the block returns.
 */
package com.valvorio.android

import android.content.Context

fun Koah(context: Context, block: KoahDsl.() -> Unit) {
    val koahDsl = KoahDsl(context)
    koahDsl.block()
    koahDsl.build()
}
