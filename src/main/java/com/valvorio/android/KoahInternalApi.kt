package com.valvorio.android

/**
 * Marks declarations that are public only so the SDK's own modules can reach them. Apps should
 * not call them: they may change or go away in any release.
 */
@MustBeDocumented
@Retention(AnnotationRetention.BINARY)
annotation class KoahInternalApi
