/*
 * Runs the given suspending block once in the caller's coroutine, adding nothing around it.
 */
package com.valvorio.android

internal suspend fun runLaunchInternalBlock(block: suspend () -> Unit) {
    block()
}
