package com.valvorio.android.internal.viewmodels

/**
 * Represents the current state of the ad fetch lifecycle.
 */
internal enum class FetchState {
    /**
     * Initial state, no fetch has been initiated yet.
     */
    IDLE,

    /**
     * A fetch operation is currently in progress.
     */
    FETCHING,

    /**
     * The fetch operation has completed.
     */
    COMPLETED
}
