/*
 * Holds per-ad options; its only field, the size bucket, is deprecated and defaults to null.
 */
package com.valvorio.android

data class KoahAdOptions(
    @Deprecated(
        message = "Pass `overrideMaxWidth`/`overrideMaxHeight` on the card (or omit for unbounded) instead. `size` will be removed in a future release.",
        level = DeprecationLevel.WARNING
    )
    val size: KoahAdSize? = null
)
