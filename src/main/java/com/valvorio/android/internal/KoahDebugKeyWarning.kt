package com.valvorio.android.internal

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log

/**
 * Tells a developer, in debug builds of the app only, that the ad server answered with a demo
 * response, which it does when the publisher id is not a live one.
 */
internal object KoahDebugKeyWarning {
    fun warnIfDebugBuild(context: Context, isDemoResponse: Boolean) {
        if (!isDemoResponse) return
        val debuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        if (!debuggable) return
        Log.w(
            "Koah",
            "The ad server sent a demo response without an ad: the publisherId is not a live key. " +
                "Set your own publisherId in Koah(context) { publisherId = \"…\" } to receive ads.",
        )
    }
}
