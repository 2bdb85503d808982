/*
 * Reports the app coming to the foreground by passing AppForegrounded to trackEvent.
 */
package com.valvorio.android

import com.valvorio.android.internal.KoahTrackingEvent

internal suspend fun Koah.trackAppForegrounded() {
    trackEvent(KoahTrackingEvent.AppForegrounded)
}
