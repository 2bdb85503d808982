package com.valvorio.android

import kotlinx.coroutines.CompletableDeferred

/**
 * Sequencing primitive for a newly registered job. Waits for gate to complete, then runs block.
 */
internal suspend fun awaitGateThenRun(gate: CompletableDeferred<Unit>, block: suspend () -> Unit) {
    // If gate fails or is cancelled, await throws and block never runs.
    gate.await()
    block()
}
