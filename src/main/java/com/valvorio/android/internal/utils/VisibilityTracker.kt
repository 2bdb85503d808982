package com.valvorio.android.internal.utils

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalView
import kotlinx.coroutines.delay

/**
 * Tracks visibility of a Composable within the visible window.
 *
 * A Composable is considered "seen" when a portion of its area is visible within the current
 * window's boundaries, for a uninterrupted period exceeding the duration specified. This is
 * helpful for evaluating when users engage with specific content.
 *
 *
 * @param visibilityThreshold Percentage of pixels from the composable that must be visible (0.0 to 1.0)
 * @param durationMillis How long the content must be visible before triggering
 * @param onVisibilityThresholdMet Callback when visibility threshold is met. Guarantees to happen once currently.
 * @return Modifier to apply to the composable
 */
@Composable
internal fun rememberVisibilityTracker(
    visibilityThreshold: Float = 0.5f, // 50% of the composable must be visible
    durationMillis: Long = 1000L,
    onVisibilityThresholdMet: () -> Unit
): Modifier {
    val view = LocalView.current
    var hasTriggered by remember { mutableStateOf(false) }
    var isCurrentlyVisible by remember { mutableStateOf(false) }
    var visibilityStartTime by remember { mutableLongStateOf(0L) }
    var currentCoordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }

    // Keyed on both flags, so a visibility change cancels any pending delay below and restarts the
    // timer logic from the new state.
    LaunchedEffect(isCurrentlyVisible, hasTriggered) {
        if (isCurrentlyVisible && !hasTriggered) {
            val now = System.currentTimeMillis()
            // Zero marks "timer not running"; it is cleared to zero whenever the content becomes
            // hidden, so each visible stretch must last the full duration on its own.
            if (visibilityStartTime == 0L) {
                visibilityStartTime = now
            }

            val visibleDuration = now - visibilityStartTime

            if (visibleDuration >= durationMillis) {
                hasTriggered = true
                onVisibilityThresholdMet()
            } else {
                val remainingTime = durationMillis - visibleDuration
                delay(remainingTime)
                // Re-read state after the wait so the callback fires only if the content is still
                // visible and has not already fired.
                if (isCurrentlyVisible && !hasTriggered) {
                    hasTriggered = true
                    onVisibilityThresholdMet()
                }
            }
        } else if (!isCurrentlyVisible) {
            visibilityStartTime = 0L
        }
    }

    // Keyed on whether coordinates exist, not on their value, so the listener is registered once
    // after the first layout instead of on every layout pass; it reads the latest coordinates when
    // it runs.
    DisposableEffect(view, currentCoordinates != null) {
        if (!hasTriggered && currentCoordinates != null) {
            var lastCheckTime = 0L
            // Re-checks visibility on scroll, throttled to once every 100 ms
            val listener = ViewTreeObserver.OnScrollChangedListener {
                val now = System.currentTimeMillis()
                if (!hasTriggered && now - lastCheckTime >= 100L) {
                    lastCheckTime = now
                    currentCoordinates?.let { coords ->
                        isCurrentlyVisible = calculateVisibility(view, coords, visibilityThreshold)
                    }
                }
            }

            val observer = view.viewTreeObserver
            observer.addOnScrollChangedListener(listener)

            onDispose {
                // ViewTreeObserver throws if used after it is no longer alive; by then its
                // listeners have moved to the view's current observer.
                (if (observer.isAlive) observer else view.viewTreeObserver)
                    .removeOnScrollChangedListener(listener)
            }
        } else {
            onDispose {
            }
        }
    }

    return Modifier.onGloballyPositioned { coordinates ->
        if (hasTriggered) return@onGloballyPositioned

        // Stored before the checks below so the scroll listener and the effect key see coordinates
        // even while detached.
        currentCoordinates = coordinates

        if (!coordinates.isAttached) {
            isCurrentlyVisible = false
            return@onGloballyPositioned
        }

        // Check if coordinates have valid dimensions
        if (coordinates.size.width == 0 || coordinates.size.height == 0) {
            isCurrentlyVisible = false
            return@onGloballyPositioned
        }

        isCurrentlyVisible = calculateVisibility(view, coordinates, visibilityThreshold)
    }
}

/**
 * Calculates if a composable meets the visibility threshold within view bounds.
 */
internal fun calculateVisibility(
    view: View,
    coordinates: LayoutCoordinates,
    threshold: Float
): Boolean {
    // Check if coordinates are valid and attached
    if (!coordinates.isAttached || coordinates.size.width == 0 || coordinates.size.height == 0) {
        return false
    }

    val composableSize = coordinates.size
    val windowLocation = IntArray(2)
    view.getLocationInWindow(windowLocation)

    val rootPosition = coordinates.localToRoot(Offset.Zero)
    // Converts the position in the Compose root into window coordinates by adding the host view's
    // offset.
    val composableLeft = windowLocation[0] + rootPosition.x
    val composableTop = windowLocation[1] + rootPosition.y
    val composableRight = composableLeft + composableSize.width
    val composableBottom = composableTop + composableSize.height

    // Get the visible window rect
    val visibleRect = Rect()
    // False when the host view is entirely clipped or not shown.
    if (!view.getGlobalVisibleRect(visibleRect)) {
        return false
    }

    // Check if composable is outside visible window bounds
    if (composableBottom < visibleRect.top ||
        composableTop > visibleRect.bottom ||
        composableRight < visibleRect.left ||
        composableLeft > visibleRect.right
    ) {
        return false
    }

    // Example: a 100x200 composable at top 0 with the visible bottom at 150 overlaps 100x150 =
    // 15000 of 20000 pixels, a ratio of 0.75.
    val intersectionLeft = maxOf(composableLeft, visibleRect.left.toFloat())
    val intersectionTop = maxOf(composableTop, visibleRect.top.toFloat())
    val intersectionRight = minOf(composableRight, visibleRect.right.toFloat())
    val intersectionBottom = minOf(composableBottom, visibleRect.bottom.toFloat())

    if (intersectionLeft >= intersectionRight || intersectionTop >= intersectionBottom) {
        return false
    }

    val intersectionWidth = intersectionRight - intersectionLeft
    val intersectionHeight = intersectionBottom - intersectionTop
    val intersectionArea = intersectionWidth * intersectionHeight
    val composableArea = composableSize.width.toFloat() * composableSize.height

    // The denominator is never zero because zero-sized coordinates return early.
    val visibilityRatio = intersectionArea / composableArea

    return visibilityRatio >= threshold
}
