/*
 * Serializable log record where only the message is required; id, timestamp and level get
 * defaults.
 */
package com.valvorio.android.internal

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
internal data class LogEntry(
    val id: String = UUID.randomUUID().toString(),
    val timestamp: Long = System.currentTimeMillis(),
    val message: String,
    val level: String = "DEBUG"
)
