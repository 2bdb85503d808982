package com.valvorio.android.internal

import com.valvorio.android.KoahCustomStorage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Manages visitor attributes persistence and retrieval.
 * Thread-safe access to current visitor attributes payload.
 */
internal class KoahVisitorAttributesManager(
  private val storage: KoahCustomStorage,
  private val logger: KoahLogger
) {
  private val json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = false
  }

  /**
   * Volatile so a payload written on one thread is visible to readers on others.
   */
  @Volatile
  private var currentPayload: VisitorAttributesPayload? = null

  companion object {
    const val STORAGE_KEY = "koah_visitor_attributes"

    /**
     * A getter, so each use builds a new SimpleDateFormat; instances are not thread-safe and must
     * not be shared.
     */
    private val iso8601Format: SimpleDateFormat
      get() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
      }
  }

  init {
    loadFromStorage()
  }

  /**
   * Load persisted attributes from storage.
   */
  private fun loadFromStorage() {
    try {
      val stored = storage.getItem(STORAGE_KEY)
      // An empty string counts as no payload, since clearAgeRange writes "" instead of removing
      // the key.
      if (stored.isNullOrEmpty()) {
        currentPayload = null
        return
      }
      currentPayload = json.decodeFromString<VisitorAttributesPayload>(stored)
    } catch (e: Exception) {
      logger.log("Failed to load visitor attributes from storage: ${e.message}")
      currentPayload = null
    }
  }

  /**
   * Set age range and persist it.
   * @return true if attributes changed, false if no change.
   */
  fun setAgeRange(range: IntRange): Boolean {
    val current = currentPayload?.sdkAgeRange
    // Only min and max are compared; when they match, updatedAt keeps its old timestamp. A null
    // payload never matches.
    if (
      current?.min == range.first && current.max == range.last
    ) {
      // No change in age range
      return false
    }

    val newPayload = VisitorAttributesPayload(
      sdkAgeRange = SdkAgeRange(
        min = range.first,
        max = range.last,
        updatedAt = iso8601Format.format(Date())
      )
    )
    // Memory updates first; a failed persist is only logged, leaving storage behind memory.
    currentPayload = newPayload
    persist(newPayload)
    return true
  }

  /**
   * Clear the stored age range.
   * @return true if clear succeeded, false if already cleared
   */
  fun clearAgeRange(): Boolean {
    if (currentPayload == null) return false
    currentPayload = null
    storage.setItem(STORAGE_KEY, "")
    return true
  }

  /**
   * Check if any visitor attributes are currently persisted.
   */
  fun hasPersistedAttributes(): Boolean = currentPayload != null

  /**
   * Get current visitor attributes payload, or null if no attributes persisted.
   */
  fun getPayload(): VisitorAttributesPayload? = currentPayload

  /**
   * Get current visitor attributes payload for network inclusion.
   * Returns null if nothing persisted.
   */
  fun getNetworkPayload(): VisitorAttributesPayload? = currentPayload

  private fun persist(payload: VisitorAttributesPayload) {
    try {
      val serialized = json.encodeToString(payload)
      storage.setItem(STORAGE_KEY, serialized)
    } catch (e: Exception) {
      logger.log("Failed to persist visitor attributes: ${e.message}")
    }
  }
}
