/*
 * Reports the app going to the background by passing AppBackgrounded to trackEvent.
 */
package com.valvorio.android

import com.valvorio.android.internal.KoahTrackingEvent

internal suspend fun Koah.trackAppBackgrounded() {
    trackEvent(KoahTrackingEvent.AppBackgrounded)
}
