/*
 * Declares a string key-value storage contract where each read or write can opt into URL-safe
 * Base64 handling, which is off by default.
 */
package com.valvorio.android

import androidx.annotation.RestrictTo

/**
 * Interface for custom storage implementations.
 */
@KoahInternalApi
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface KoahCustomStorage {
  fun getItem(key: String, decodeBase64UrlSafe: Boolean = false): String?
  fun setItem(key: String, value: String, encodeBase64UrlSafe: Boolean = false): String
}
