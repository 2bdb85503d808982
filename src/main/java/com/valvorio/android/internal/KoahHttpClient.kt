package com.valvorio.android.internal

import com.valvorio.android.KoahConfig
import java.io.IOException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

/**
 * Internal HTTP client wrapper for Koah API communication.
 * Handles init state management and request execution.
 */
internal class KoahHttpClient(
    private val config: KoahConfig,
    private val authManager: KoahAuthManager,
    private val logger: KoahLogger
) {
    private val client = OkHttpClient()

    private val initMutex = Mutex()
    @Volatile
    private var hasInitialized = false

    /**
     * Executes an HTTP request with Koah headers, logging, and init handling.
     * @param request The request to execute
     * @param body Pre-captured request body for logging (to avoid consuming the body)
     */
    suspend fun execute(request: Request, body: String? = null): Response {
        // Do not ensureInitialized for init calls
        val isInitCall = request.url.encodedPath.endsWith(INIT_PATH)
        // performInit sends its request through execute; waiting on the non-reentrant mutex here
        // would deadlock the init call that already holds it.
        if (!isInitCall) {
            ensureInitialized()
        }

        val authenticatedRequest = authManager.addKoahHeaders(request.newBuilder()).build()

        return if (config.debug) {
            val requestId = logger.logRequest(authenticatedRequest, body)
            val startTime = System.currentTimeMillis()

            val response = client.newCall(authenticatedRequest).execute()
            val duration = System.currentTimeMillis() - startTime

            // Read the response body for logging
            val mediaType = response.body?.contentType()
            // string() reads and closes the body, which can be read only once, so the same bytes
            // are attached to a rebuilt response for the caller.
            val responseBody = response.body?.string()

            logger.logResponse(requestId, response, responseBody, duration)

            // Create a new response with the body so it can be consumed again
            response.newBuilder()
                .body(responseBody?.toByteArray()?.toResponseBody(mediaType))
                .build()
        } else {
            client.newCall(authenticatedRequest).execute()
        }
    }

    /**
     * Ensures client is initialized by calling /k/init exactly once.
     * Uses mutex to coalesce multiple concurrent async calls.
     */
    suspend fun ensureInitialized() {
        // Fast path: the volatile read lets calls made after init skip the mutex.
        if (hasInitialized) return

        initMutex.withLock {
            // Coroutines that waited on the lock see the first caller's result and do not send
            // init again.
            if (hasInitialized) return

            performInit()
            // Set only after performInit returns; if it throws, the flag stays false and the next
            // call retries init.
            hasInitialized = true
        }
    }

    private suspend fun performInit() {
        // The body carries the current time in epoch milliseconds.
        val requestBody = "{\"time\":${System.currentTimeMillis()}}"

        val request = Request.Builder()
            .url("${config.baseUrl}$INIT_PATH")
            .post(requestBody.toRequestBody("application/json".toMediaType()))
            .build()

        // use closes the response whether or not the status check throws.
        execute(request, requestBody).use { response ->
            if (!response.isSuccessful) {
                throw IOException("Koah init failed: HTTP ${response.code}")
            }
        }
    }

    companion object {
        const val INIT_PATH = "/k/init"
    }
}
