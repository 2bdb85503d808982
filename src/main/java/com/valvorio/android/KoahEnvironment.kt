package com.valvorio.android

/**
 * Available server environments for Koah SDK.
 * Use this to switch between local development, staging, and production.
 */
public enum class KoahEnvironment(val displayName: String, val publisherId: String) {
  /**
   * setEnvironment never applies these IDs; a publisher ID must still be passed to init.
   */
  LOCAL("Local", "YOUR_LOCAL_PUBLISHER_ID"),
  STAGING("Staging", "YOUR_STAGING_PUBLISHER_ID"),
  PRODUCTION("Production", "YOUR_PRODUCTION_PUBLISHER_ID")
}
