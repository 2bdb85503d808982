package com.valvorio.android.internal

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.annotation.VisibleForTesting
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Manages Chrome Custom Tabs integration for showing Koah-hosted URLs in an in-app browser.
 *
 * Uses CustomTabsService binding for prewarming and keeps a session once connected.
 */
internal class KoahCustomTabsHelper private constructor() {

    companion object {
        // AtomicReference for thread-safe singleton initialization
        private val instanceRef = AtomicReference<KoahCustomTabsHelper?>(null)

        fun getInstance(): KoahCustomTabsHelper {
            instanceRef.get()?.let { return it }

            val newInstance = KoahCustomTabsHelper()
            // If another thread stored an instance first, compareAndSet leaves it in place and
            // this new one is dropped, so every caller gets the same instance.
            instanceRef.compareAndSet(null, newInstance)
            return instanceRef.get()!!
        }
    }

    private var customTabsClient: CustomTabsClient? = null
    private var customTabsSession: CustomTabsSession? = null
    private var customTabsServiceConnection: CustomTabsServiceConnection? = null

    // Cache browser availability - null means not yet checked
    private var browserAvailable: Boolean? = null

    /**
     * Checks if a compatible browser is available on this device.
     * Caches the result for performance.
     */
    suspend fun isBrowserAvailable(context: Context): Boolean {
        // Return cached value if already checked
        browserAvailable?.let { return it }

        // Ensure we're on main thread for consistent reads/writes
        return withContext(Dispatchers.Main.immediate) {
            // Double-check after switching to main thread
            browserAvailable?.let { return@withContext it }

            // This URI only serves to ask whether any activity handles an https VIEW intent; it is
            // never opened.
            val url = Uri.parse("https://example.com")
            val intent = Intent(Intent.ACTION_VIEW, url)
            // API 33 and later take the ResolveInfoFlags overload; MATCH_DEFAULT_ONLY limits
            // matches to activities that accept CATEGORY_DEFAULT, as startActivity requires.
            val available = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val flags = PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong())
                context.packageManager.resolveActivity(intent, flags) != null
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null
            }

            // The result stays cached for the life of the singleton; only
            // resetBrowserAvailabilityCache clears it, so a browser installed later is not
            // noticed.
            browserAvailable = available
            available
        }
    }

    /**
     * Attempts to launch a Custom Tabs intent with fallback to plain browser intent.
     * This method catches ActivityNotFoundException to handle edge cases where
     * the cached availability check incorrectly returned true, or where the
     * browser was uninstalled/disabled between the check and launch.
     *
     * @return true if the URL was successfully launched, false otherwise
     */
    fun launchUrlSafely(context: Context, url: String): Boolean {
        val uri = Uri.parse(url)

        try {
            val customTabsIntent = createCustomTabsIntent()
            // Throws ActivityNotFoundException when nothing can handle the intent, which sends
            // control to the plain VIEW fallback.
            customTabsIntent.launchUrl(context, uri)
            return true
        } catch (e: ActivityNotFoundException) {
            Log.d("KoahCustomTabs", "Custom Tabs launch failed, trying plain intent: ${e.message}")
        }

        // Fallback: try plain VIEW intent
        try {
            val intent = Intent(Intent.ACTION_VIEW, uri)
            context.startActivity(intent)
            return true
        } catch (e: ActivityNotFoundException) {
            // No browser available
            Log.d("KoahCustomTabs", "Plain intent launch failed, no browser available: ${e.message}")
            return false
        }
    }

    /**
     * Resets the cached browser availability.
     */
    @VisibleForTesting
    fun resetBrowserAvailabilityCache() {
        browserAvailable = null
    }

    /**
     * Binds to a CustomTabsService for prewarming.
     */
    fun bindCustomTabsService(context: Context) {
        // The connection is set when binding starts and cleared only on unbind, so a second call
        // before the connection callback does not bind again.
        if (customTabsServiceConnection != null) {
            return // Already bound
        }

        // Null when no installed browser supports Custom Tabs; nothing is bound, and intents are
        // then built without a session.
        val packageName = CustomTabsClient.getPackageName(context, null) ?: return

        customTabsServiceConnection = object : CustomTabsServiceConnection() {
            override fun onCustomTabsServiceConnected(
                name: ComponentName,
                client: CustomTabsClient
            ) {
                customTabsClient = client

                // Prewarm the browser for faster launches
                client.warmup(0)

                // Create a session for later use
                customTabsSession = client.newSession(null)
            }

            // Clearing both makes later intents build without a session; the connection object is
            // kept, so unbind still works.
            override fun onServiceDisconnected(name: ComponentName) {
                customTabsClient = null
                customTabsSession = null
            }
        }

        CustomTabsClient.bindCustomTabsService(
            context,
            packageName,
            customTabsServiceConnection!!
        )
    }

    /**
     * Creates a CustomTabsIntent, bound to the current session if one exists.
     */
    fun createCustomTabsIntent(): CustomTabsIntent {
        // A session ties the tab to the warmed-up service; without one the intent still launches
        // normally.
        val builder = if (customTabsSession != null) {
            CustomTabsIntent.Builder(customTabsSession!!)
        } else {
            CustomTabsIntent.Builder()
        }

        return builder.build()
    }

    /**
     * Returns the current CustomTabsSession, if connected.
     */
    fun getSession(): CustomTabsSession? = customTabsSession

    /**
     * Unbinds the CustomTabsService.
     */
    fun unbindCustomTabsService(context: Context) {
        // unbindService throws if this connection is not bound, so the error is swallowed and
        // repeated unbind calls are harmless.
        customTabsServiceConnection?.let {
            try {
                context.unbindService(it)
            } catch (e: Exception) {
                // Service may not be bound
            }
        }
        // Clearing the connection lets a later bindCustomTabsService call bind again.
        customTabsServiceConnection = null
        customTabsClient = null
        customTabsSession = null
    }
}
