package com.valvorio.android

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Manages the current server environment for Koah SDK.
 *
 * Persists the selected environment across app restarts via SharedPreferences.
 *
 * **Local Development Setup:**
 * For LOCAL environment, you can configure the server URL via:
 * 1. `local.properties`: Add `koah.server.url=http://YOUR_IP:3000`
 * 2. Debug Inspector URL override text field
 *
 * The URL priority is: UI override > local.properties > (warning with guidance)
 */
public object KoahEnvironmentManager {
  private const val PREF_NAME = "koah_environment_prefs"
  private const val KEY_ENVIRONMENT = "selected_environment"
  private const val KEY_CUSTOM_LOCAL_URL = "custom_local_url"

  public const val PRODUCTION_URL: String = "https://app.sdk-vendor.example"
  public const val STAGING_URL: String = "https://staging.sdk-vendor.example"

  private var initialized = false

  /** Current selected environment. */
  public var currentEnvironment: KoahEnvironment by mutableStateOf(KoahEnvironment.PRODUCTION)
    private set

  /**
   * Custom local server URL (for LOCAL environment). Users can override this in the debug inspector.
   * Leave blank to use the default from local.properties.
   */
  public var customLocalUrl: String by mutableStateOf("")
    private set

  /** Cached default local URL from build config. */
  private var defaultLocalUrl: String = ""

  /**
   * Initializes the environment manager and loads the persisted environment selection. Call this
   * once in your Application.onCreate().
   *
   * @param context Application context
   * @param defaultLocalServerUrl Default local server URL from local.properties
   */
  public fun init(context: Context, defaultLocalServerUrl: String = "") {
    initialized = true

    defaultLocalUrl = defaultLocalServerUrl

    val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    // Missing key yields null, which selects PRODUCTION below.
    val savedEnvName = prefs.getString(KEY_ENVIRONMENT, null)

    currentEnvironment =
        if (savedEnvName != null) {
          // A saved name that no longer matches a constant makes valueOf throw, falling back to
          // PRODUCTION instead of crashing.
          try {
            KoahEnvironment.valueOf(savedEnvName)
          } catch (e: Exception) {
            KoahEnvironment.PRODUCTION
          }
        } else {
          KoahEnvironment.PRODUCTION
        }

    // Load custom local URL if saved, otherwise use default
    customLocalUrl = prefs.getString(KEY_CUSTOM_LOCAL_URL, null) ?: defaultLocalServerUrl
  }

  /**
   * Sets the current environment and persists it. Does NOT apply the publisher ID automatically.
   *
   * @param context Application context for persisting the selection
   * @param environment The environment to switch to
   */
  public fun setEnvironment(context: Context, environment: KoahEnvironment) {
    currentEnvironment = environment

    val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    // Memory is updated before the asynchronous apply(), so the UI sees the switch at once even if
    // the disk write lands later.
    prefs.edit().putString(KEY_ENVIRONMENT, environment.name).apply()
  }

  /**
   * Sets a custom local server URL (for LOCAL environment).
   *
   * @param context Application context for persisting the selection
   * @param url The URL to use for local development
   */
  public fun setCustomLocalUrl(context: Context, url: String) {
    customLocalUrl = url

    val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    // An empty url is persisted as "", not removed; init then reads "" and getLocalUrl falls
    // through to the local.properties default.
    prefs.edit().putString(KEY_CUSTOM_LOCAL_URL, url).apply()
  }

  /** Returns the base URL for the given environment. */
  public fun getBaseUrl(environment: KoahEnvironment): String =
      when (environment) {
        KoahEnvironment.PRODUCTION -> PRODUCTION_URL
        KoahEnvironment.STAGING -> STAGING_URL
        // May be an empty string when nothing is configured; isLocalUrlConfigured reports this
        // without logging.
        KoahEnvironment.LOCAL -> getLocalUrl()
      }

  /** Returns the base URL for the current environment. */
  public val effectiveBaseUrl: String
    get() = getBaseUrl(currentEnvironment)

  private fun getLocalUrl(): String {
    // Use custom URL if set, then default from local.properties
    return if (customLocalUrl.isNotEmpty()) {
      customLocalUrl
    } else if (defaultLocalUrl.isNotEmpty()) {
      defaultLocalUrl
    } else {
      // No URL configured - log a warning
      Log.w(
          "Koah:Environment",
          """
                LOCAL environment selected but no server URL configured.
                To configure:
                  1. Add 'koah.server.url=http://YOUR_IP:3000' to local.properties
                  2. Or set the URL in the app's debug inspector settings
                Tip: Run 'ipconfig getifaddr en0' on macOS to get your local IP.
                """
              .trimIndent())
      ""
    }
  }

  /** Returns true if LOCAL environment has a valid URL configured. */
  public fun isLocalUrlConfigured(): Boolean {
    // Mirrors the two non-empty branches of getLocalUrl, so true means it returns a non-empty URL.
    return customLocalUrl.isNotEmpty() || defaultLocalUrl.isNotEmpty()
  }
}
