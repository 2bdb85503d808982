package com.valvorio.android.internal.utils

import android.content.Context
import androidx.annotation.RestrictTo
import androidx.annotation.VisibleForTesting
import coil.ImageLoader
import coil.memory.MemoryCache
import coil.request.CachePolicy
import coil.util.DebugLogger
import com.valvorio.android.KoahInternalApi
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import okhttp3.OkHttpClient

/**
 * Singleton image loader for Koah SDK images, configured independently of the host app.
 */
@KoahInternalApi
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
object KoahImageLoader {

    private val instanceRef = AtomicReference<ImageLoader?>(null)

    /**
     * Gets or creates the Koah image loader.
     * Uses an OkHttp client with timeouts and redirect following, an enabled memory cache,
     * and a debug logger.
     *
     * @param context Any context; its application context is used
     * @return An ImageLoader instance configured for SDK images
     */
    fun getInstance(context: Context): ImageLoader {
        // Once a loader is stored, every later call returns it without building another.
        instanceRef.get()?.let { return it }

        // Concurrent callers may each build a candidate; only the first one stored is used
        val candidate = create(context.applicationContext)
        return if (instanceRef.compareAndSet(null, candidate)) {
            candidate
        } else {
            // The !! cannot fail, because the reference only moves from null to a non-null loader.
            // A candidate built here and not stored is discarded.
            instanceRef.get()!!
        }
    }

    /**
     * Allows tests to set a custom ImageLoader instance.
     */
    @VisibleForTesting
    fun setInstance(loader: ImageLoader) {
        instanceRef.set(loader)
    }

    private fun create(context: Context): ImageLoader {
        return ImageLoader.Builder(context)
            .crossfade(true)
            .okHttpClient {
                OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .build()
            }
            .memoryCachePolicy(CachePolicy.ENABLED)
            .memoryCache {
                MemoryCache.Builder(context)
                    .maxSizePercent(0.25)
                    .build()
            }
            .logger(DebugLogger())
            .respectCacheHeaders(false)
            .build()
    }
}
