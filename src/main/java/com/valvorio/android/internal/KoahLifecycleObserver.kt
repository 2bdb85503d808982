package com.valvorio.android.internal

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Observes app lifecycle to detect when the app moves between foreground and background.
 * Uses ActivityLifecycleCallbacks to track any activity being started/stopped.
 */
internal class KoahLifecycleObserver(
    private val application: Application,
    private val onAppForegrounded: () -> Unit,
    private val onAppBackgrounded: () -> Unit
) : Application.ActivityLifecycleCallbacks {

    /**
     * Counts started but not yet stopped activities; these callbacks run on the main thread, so no
     * locking is used.
     */
    private var startedActivityCount = 0

    /** Set when the last stop came from a configuration change, such as a rotation. */
    private var isChangingConfigurations = false

    /**
     * Register lifecycle callbacks with the application.
     */
    fun register() {
        application.registerActivityLifecycleCallbacks(this)
    }

    /**
     * Unregister lifecycle callbacks from the application.
     */
    fun unregister() {
        application.unregisterActivityLifecycleCallbacks(this)
    }

    override fun onActivityStarted(activity: Activity) {
        // A count keeps activity switches quiet: A starts (1), B starts (2), A stops (1), so no
        // background event fires.
        val wasInBackground = startedActivityCount == 0
        startedActivityCount++

        if (wasInBackground && startedActivityCount == 1 && !isChangingConfigurations) {
            // App just came to foreground
            onAppForegrounded()
        }
    }

    /**
     * Backgrounding is reported only when the last started activity stops and the count reaches
     * zero, unless it stops for a configuration change: the recreated activity starts at once.
     */
    override fun onActivityStopped(activity: Activity) {
        startedActivityCount--
        isChangingConfigurations = activity.isChangingConfigurations

        if (startedActivityCount == 0 && !isChangingConfigurations) {
            // App just went to background
            onAppBackgrounded()
        }
    }

    // These are not needed for our use case but must be implemented
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
