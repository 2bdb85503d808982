package com.valvorio.android.internal

/**
 * No-op logger.
 * Internal infrastructure - not exposed as public API.
 */
internal class KoahNoOpLogger : KoahLogger
