package com.valvorio.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.onSubscription

/**
 * The states hold no data, so when-branches match them by identity.
 */
sealed class KoahAdState {
    object Idle : KoahAdState()
    object Loading : KoahAdState()
    object Filled : KoahAdState()
    object NoFill : KoahAdState()
}

/**
 * Convert an [AdFetchResult] from the server response into a [KoahAdState]
 * for immediate UI rendering in Jetpack Compose.
 */
fun AdFetchResult.toState(): KoahAdState = when (this) {
    is AdFetchResult.Success -> KoahAdState.Filled
    is AdFetchResult.NoFill -> KoahAdState.NoFill
}

/**
 * Observe ad state for Jetpack Compose.
 *
 * Renders a cached ad immediately on first composition. Uncached messages start
 * as Idle, transition to Loading when the prefetch is kicked off from this
 * composable (only when no ad is already cached), and then follow the cache
 * updates for this message.
 */
@Deprecated(
    message = "Use Koah.instance.prefetchAd / Koah.instance.requestAd with a KoahAdContext instead.",
    level = DeprecationLevel.WARNING
)
@Composable
fun rememberKoahAdState(query: String, queryResponse: String, messageId: String, conversationId: String? = null): State<KoahAdState> {
    // Produce state keyed by messageId. When messageId changes, the block
    // restarts: Idle -> cache check -> prefetch (if no cached ad exists) -> listen.
    return produceState<KoahAdState>(initialValue = Koah.instance.peekAdState(messageId), key1 = messageId) {
        // A cached or in-flight state returns early, so no prefetch runs and no later cache
        // updates are followed for this messageId.
        if (value !is KoahAdState.Idle) return@produceState
        value = KoahAdState.Loading
        Koah.instance.prefetch(query, queryResponse, messageId, conversationId)
        Koah.instance.cacheUpdates
            .onSubscription {
                // Re-reads the cache once the subscription is in place, in case the prefetch stored
                // a result before it (such an update finds no subscriber and is not replayed).
                val state = Koah.instance.peekAdState(messageId)
                // Idle is not emitted, so the Loading value set above stays until a real result
                // arrives.
                if (state !is KoahAdState.Idle) {
                    emit(Pair(messageId, state))
                }
            }
            .filter { (id, _) -> id == messageId }
            .collect { (_, state) -> value = state }
    }
}
