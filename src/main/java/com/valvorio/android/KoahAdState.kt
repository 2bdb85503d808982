package com.valvorio.android

/**
 * The states hold no data, so when-branches match them by identity.
 */
internal sealed class KoahAdState {
    object Idle : KoahAdState()
    object Loading : KoahAdState()
    object Filled : KoahAdState()
    object NoFill : KoahAdState()
}
