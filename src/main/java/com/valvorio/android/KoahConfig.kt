/*
 * Holds the settings Koah is created with: publisher id, Android context, base URL, and a debug
 * flag that defaults to false.
 */
package com.valvorio.android

import android.content.Context
import com.valvorio.android.internal.KoahAndroidContext
import com.valvorio.android.internal.KoahContext

/**
 * Configuration for Koah.
 */
data class KoahConfig(
    val publisherId: String,
    val context: Context,
    val baseUrl: String,
    val debug: Boolean = false,
) {
    /**
     * Built from context for each instance; as a body property, it is left out of equals, hashCode
     * and toString, and copy builds a new one.
     */
    internal val koahContext: KoahContext = KoahAndroidContext(context)
}
