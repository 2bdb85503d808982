/*
 * Collects the publisher ID, base URL and debug flag as mutable properties, which build then
 * passes to Koah.init.
 */
package com.valvorio.android

import android.content.Context

public class KoahDsl(private val context: Context) {
  public var publisherId: String = ""
  /**
   * Read once, when the DSL object is created, so a later environment switch does not change it.
   */
  public var baseUrl: String = KoahEnvironmentManager.effectiveBaseUrl
  public var debug: Boolean = false

  internal fun build() {
    Koah.init(publisherId, context, baseUrl = baseUrl, debug = debug)
  }
}
