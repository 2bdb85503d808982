/*
 * Wraps each HTTP endpoint this class calls in a suspend function that encodes a payload to JSON,
 * POSTs it to a path under config.baseUrl through one shared KoahHttpClient, and turns the
 * response into a Boolean, a decoded object or null. Each request method runs inside withContext
 * on one of four single-parallelism IO dispatchers, so calls sharing a dispatcher run one after
 * another while other kinds of traffic do not queue behind them. An Exception raised while
 * encoding, sending or decoding is caught, logged through KoahLogger, and mapped to false or null
 * rather than rethrown. The ad paths inspect the raw JSON before decoding, so a response without
 * an ad id triggers the debug-key warning check instead of a decode failure.
 */
package com.valvorio.android.internal

import com.valvorio.android.AdMobAdRequestPayload
import com.valvorio.android.ExpandableGeneratePayload
import com.valvorio.android.ExpandableGenerateResponse
import com.valvorio.android.ImpressionPayload
import com.valvorio.android.KoahAd
import com.valvorio.android.KoahConfig
import com.valvorio.android.PollVotePayload
import com.valvorio.android.PollVoteResponse
import com.valvorio.android.QueryEventPayload
import com.valvorio.android.QueryRequestPayload
import com.valvorio.android.UserReportPayload
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Internal networking client for Koah SDK.
 * Uses OkHttp for HTTP requests and kotlinx.serialization for JSON handling.
 */
internal class KoahFetcher(
    private val config: KoahConfig,
    authManager: KoahAuthManager,
    private val logger: KoahLogger
) {
    /**
     * Every request below goes through this one client, and each call passes it both the built
     * Request and the raw JSON string.
     */
    private val httpClient = KoahHttpClient(config, authManager, logger)

    /**
     * JSON configurations used for requests and responses.
     *
     * Both ignore unknown keys and exclude properties with default values from encoded requests.
     * For example, null properties or empty string will be skipped during request encoding.
     */
    private object JsonFactory {
        // Used for almost every request and response; ignoreUnknownKeys lets responses carry
        // fields that the serializable classes do not declare without failing the decode.
        val json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = false
        }

        // Same settings as json; only sendVisitorAttributes encodes with it.
        val skipDefaults = Json {
            ignoreUnknownKeys = true
            encodeDefaults = false
        }
    }

    /**
     * limitedParallelism(1) lets only one coroutine run on each view at a time, so calls sharing a
     * dispatcher are serialized. Impressions share theirs with submitUserReport, and
     * fetchAdDispatcher is shared by every ad, poll and expandable request, so a slow ad fetch
     * delays a poll vote.
     */
    private val impressionDispatcher = Dispatchers.IO.limitedParallelism(1)
    private val eventDispatcher = Dispatchers.IO.limitedParallelism(1)
    private val fetchAdDispatcher = Dispatchers.IO.limitedParallelism(1)
    private val clientInfoDispatcher = Dispatchers.IO.limitedParallelism(1)

    /**
     * Delegates to the HTTP client with no dispatcher switch.
     */
    suspend fun ensureInitialized() {
        httpClient.ensureInitialized()
    }

    /**
     * Tracks an ad impression.
     * @param payload The impression payload
     * @return true if successful, false otherwise
     */
    suspend fun trackImpression(payload: ImpressionPayload): Boolean =
        withContext(impressionDispatcher) {
            // The try wraps encoding, the network call and response handling, so a serialization
            // error and a transport error both end in the same logged false.
            return@withContext try {
                val jsonBody = JsonFactory.json.encodeToString(ImpressionPayload.serializer(), payload)
                val requestBody = jsonBody.toRequestBody("application/json".toMediaType())

                logger.log("Tracking impression: $jsonBody")

                val request = Request.Builder()
                    .url("${config.baseUrl}/k/impression")
                    .post(requestBody)
                    .build()
                val response = httpClient.execute(request, jsonBody)

                // use closes the response once the status is read; only 200..299 counts as
                // success, so a 3xx or 4xx gives false.
                response.use {
                    response.code in 200..299
                }
            } catch (e: Exception) {
                // Only the exception message is logged, so the caller sees nothing beyond the
                // false result.
                logger.log("Error tracking impression: ${e.message}")
                false
            }
        }

    /**
     * Fetches an ad from the Koah Ads API.
     * @param payload The QueryRequest payload
     * @return Ad object if successful, null otherwise
     */
    suspend fun fetchAd(payload: QueryRequestPayload): KoahAd? =
        withContext(fetchAdDispatcher) {
            // Returns null when the status is not successful, the body is missing, the JSON is not
            // an object or the response has no ad id.
            return@withContext try {
                val jsonBody = JsonFactory.json.encodeToString(QueryRequestPayload.serializer(), payload)
                val requestBody = jsonBody.toRequestBody("application/json".toMediaType())

                logger.log("Fetching ad: $jsonBody")

                val request = Request.Builder()
                    .url("${config.baseUrl}/query")
                    .post(requestBody)
                    .build()
                val response = httpClient.execute(request, jsonBody)

                response.use {
                    // The body is read inside use, before the response is closed; it can be read
                    // only once.
                    val responseBody = response.body?.string()

                    if (response.isSuccessful && responseBody != null) {
                        // Calling jsonObject throws if the top-level JSON is an array or
                        // primitive; the outer catch then turns that into a logged null.
                        val jsonObject = JsonFactory.json.parseToJsonElement(responseBody).jsonObject
                        // Only a literal boolean true sets the flag; a missing key, false or the
                        // string "true" gives false.
                        val isDemoResponse = jsonObject["demo"]?.jsonPrimitive?.booleanOrNull == true
                        // contentOrNull yields null for both a missing key and a JSON null, so
                        // {"demo":true} and {"ad_external_id":null} both take the no-ad branch.
                        val externalId = jsonObject["ad_external_id"]?.jsonPrimitive?.contentOrNull
                        if (externalId == null) {
                            // The warning check receives the demo flag; with {"demo":true} and no
                            // id it is called with true and the method still returns null.
                            KoahDebugKeyWarning.warnIfDebugBuild(config.context, isDemoResponse)
                            null
                        } else {
                            // Decodes from the already-parsed element, so the body is not parsed a
                            // second time.
                            JsonFactory.json.decodeFromJsonElement(KoahAd.serializer(), jsonObject)
                        }
                    } else {
                        null
                    }
                }
            } catch (e: Exception) {
                logger.log("Error fetching ad: ${e.message}")
                null
            }
        }

    /**
     * Requests an ad from the ad request endpoint.
     * Returns null on 204, on a response without an ad, or on transport/validation failure.
     */
    suspend fun requestAd(payload: AdRequestPayload): KoahAd? =
        withContext(fetchAdDispatcher) {
            return@withContext try {
                val jsonBody = JsonFactory.json.encodeToString(AdRequestPayload.serializer(), payload)
                val requestBody = jsonBody.toRequestBody("application/json".toMediaType())

                logger.log("Requesting ad: $jsonBody")

                val request = Request.Builder()
                    .url("${config.baseUrl}/ad_requests")
                    .post(requestBody)
                    .build()
                val response = httpClient.execute(request, jsonBody)
                response.use {
                    // Checked before isSuccessful because 204 also falls in the successful range;
                    // it returns null without reading the empty body.
                    if (response.code == 204) return@use null
                    if (response.isSuccessful) {
                        val responseBody = response.body?.string()
                        // Treats an empty or whitespace body as no ad instead of letting the
                        // parser throw.
                        if (responseBody.isNullOrBlank()) {
                            null
                        } else {
                            val jsonObject = JsonFactory.json.parseToJsonElement(responseBody).jsonObject
                            val isDemoResponse = jsonObject["demo"]?.jsonPrimitive?.booleanOrNull == true
                            val externalId = jsonObject["ad_external_id"]?.jsonPrimitive?.contentOrNull
                            if (externalId == null) {
                                KoahDebugKeyWarning.warnIfDebugBuild(config.context, isDemoResponse)
                                null
                            } else {
                                JsonFactory.json.decodeFromJsonElement(KoahAd.serializer(), jsonObject)
                            }
                        }
                    } else if (response.code == 422) {
                        // A 422 body is parsed only for its "code" field so a specific rejection
                        // can be logged.
                        val responseBody = response.body?.string()
                        val errorCode = if (responseBody.isNullOrBlank()) {
                            null
                        } else {
                            // This inner try keeps a malformed 422 body from reaching the outer
                            // catch; errorCode simply stays null and the method still returns
                            // null.
                            try {
                                JsonFactory.json.parseToJsonElement(responseBody).jsonObject["code"]
                                    ?.jsonPrimitive?.contentOrNull
                            } catch (e: Exception) {
                                null
                            }
                        }
                        if (errorCode == "slot_too_small") {
                            // dimensions is nullable, so the message can show maxWidth=null and
                            // maxHeight=null when none were sent.
                            val dims = payload.dimensions
                            logger.log(
                                "ERROR: Server rejected dimensions(maxWidth=${dims?.maxWidth}, maxHeight=${dims?.maxHeight}) as too small. Minimum is 240x72."
                            )
                        }
                        // Every 422, including slot_too_small, ends in null after any logging.
                        null
                    } else {
                        null
                    }
                }
            } catch (e: Exception) {
                logger.log("Error requesting ad: ${e.message}")
                null
            }
        }

    /**
     * Fetches an ad from the AdMob endpoint.
     * @param payload The AdMobAdRequest payload
     * @return Ad object if successful, null otherwise
     */
    suspend fun fetchAdMobAd(payload: AdMobAdRequestPayload): KoahAd? =
        withContext(fetchAdDispatcher) {
            return@withContext try {
                val jsonBody = JsonFactory.json.encodeToString(AdMobAdRequestPayload.serializer(), payload)
                val requestBody = jsonBody.toRequestBody("application/json".toMediaType())

                logger.log("Fetching admob ad: $jsonBody")

                val request = Request.Builder()
                    .url("${config.baseUrl}/admob/ad_requests")
                    .post(requestBody)
                    .build()
                val response = httpClient.execute(request, jsonBody)

                response.use {
                    val responseBody = response.body?.string()
                    if (response.isSuccessful && responseBody != null) {
                        // Unlike fetchAd and requestAd, the body is decoded straight into KoahAd
                        // with no ad id or demo check, so a body that lacks required fields throws
                        // and the catch returns null.
                        JsonFactory.json.decodeFromString<KoahAd>(responseBody)
                    } else {
                        null
                    }
                }
            } catch (e: Exception) {
                logger.log("Error fetching admob ad: ${e.message}")
                null
            }
        }

    /**
     * Posts client configuration information.
     * @param appProperties The KoahAppProperties instance
     * @return true if successful, false otherwise
     */
    suspend fun sendClientInfo(appProperties: KoahAppProperties): Boolean =
        withContext(clientInfoDispatcher) {
            return@withContext try {
                // Goes through clientInfoDispatcher, which it shares with sendVisitorAttributes,
                // so the two posts never overlap.
                val jsonBody = JsonFactory.json.encodeToString(KoahAppProperties.serializer(), appProperties)
                val requestBody = jsonBody.toRequestBody("application/json".toMediaType())

                logger.log("Posting client info: $jsonBody")

                val request = Request.Builder()
                    .url("${config.baseUrl}/client/info")
                    .post(requestBody)
                    .build()
                val response = httpClient.execute(request, jsonBody)

                response.use {
                    response.code in 200..299
                }
            } catch (e: Exception) {
                logger.log("Error sending client info: ${e.message}")
                false
            }
        }

    /**
     * Forwards customer-supplied visitor attributes to Koah. Best-effort: logs and returns false
     * on any error rather than throwing.
     */
    suspend fun sendVisitorAttributes(payload: VisitorAttributesPayload): Boolean =
        withContext(clientInfoDispatcher) {
            return@withContext try {
                // Encoded with skipDefaults; since encodeDefaults is false, properties still at
                // their default values are left out of the body.
                val jsonBody = JsonFactory.skipDefaults.encodeToString(VisitorAttributesPayload.serializer(), payload)
                val requestBody = jsonBody.toRequestBody("application/json".toMediaType())

                logger.log("Sending visitor attributes: $jsonBody")

                val request = Request.Builder()
                    .url("${config.baseUrl}/client/attributes")
                    .post(requestBody)
                    .build()
                val response = httpClient.execute(request, jsonBody)

                response.use {
                    // Same 2xx test as the other fire-and-forget posts; the response body is never
                    // read.
                    response.code in 200..299
                }
            } catch (e: Exception) {
                logger.log("Error sending visitor attributes: ${e.message}")
                false
            }
        }

    /**
     * Casts a vote on a poll ad.
     * @param payload The PollVote payload
     * @return PollVoteResponse if successful, or null on failure
     */
    suspend fun sendPollVote(payload: PollVotePayload): PollVoteResponse? =
        withContext(fetchAdDispatcher) {
            return@withContext try {
                val jsonBody = JsonFactory.json.encodeToString(PollVotePayload.serializer(), payload)
                val requestBody = jsonBody.toRequestBody("application/json".toMediaType())
                logger.log("Sending poll vote: $jsonBody")
                val request = Request.Builder()
                    .url("${config.baseUrl}/k/poll")
                    .post(requestBody)
                    .build()
                val response = httpClient.execute(request, jsonBody)
                response.use {
                    val responseBody = response.body?.string()
                    if (response.isSuccessful && responseBody != null) {
                        // A 2xx response whose body does not match PollVoteResponse throws here
                        // and is turned into null by the catch.
                        JsonFactory.json.decodeFromString<PollVoteResponse>(responseBody)
                    } else {
                        null
                    }
                }
            } catch (e: Exception) {
                logger.log("Error sending poll vote: ${e.message}")
                null
            }
        }

    /**
     * Fetches generated expandable content from the Koah expandable endpoint.
     * @param payload The ExpandableGenerate payload
     * @return Generated content string if successful, null otherwise
     */
    suspend fun fetchExpandableContent(payload: ExpandableGeneratePayload): String? =
        withContext(fetchAdDispatcher) {
            return@withContext try {
                val jsonBody = JsonFactory.json.encodeToString(ExpandableGeneratePayload.serializer(), payload)
                val requestBody = jsonBody.toRequestBody("application/json".toMediaType())

                logger.log("Fetching expandable content: $jsonBody")

                val request = Request.Builder()
                    .url("${config.baseUrl}/k/expandable/generate")
                    .post(requestBody)
                    .build()
                val response = httpClient.execute(request, jsonBody)

                response.use {
                    val responseBody = response.body?.string()
                    if (response.isSuccessful && responseBody != null) {
                        // Only expandedContent is returned from the decoded response; the rest of
                        // its fields are dropped.
                        val generateResponse = JsonFactory.json.decodeFromString<ExpandableGenerateResponse>(responseBody)
                        generateResponse.expandedContent
                    } else {
                        null
                    }
                }
            } catch (e: Exception) {
                logger.log("Error fetching expandable content: ${e.message}")
                null
            }
        }

    /**
     * Tracks a query event.
     * @param payload The QueryEvent payload
     * @return true if successful, false otherwise
     */
    suspend fun trackQueryEvent(payload: QueryEventPayload): Boolean =
        withContext(eventDispatcher) {
            return@withContext try {
                val jsonBody = JsonFactory.json.encodeToString(QueryEventPayload.serializer(), payload)
                val requestBody = jsonBody.toRequestBody("application/json".toMediaType())

                logger.log("Tracking query event: $jsonBody")

                val request = Request.Builder()
                    .url("${config.baseUrl}/k/event")
                    .post(requestBody)
                    .build()
                val response = httpClient.execute(request, jsonBody)

                response.use {
                    // Runs on eventDispatcher, which no other method uses, so query events are
                    // only ever queued behind other query events.
                    response.code in 200..299
                }
            } catch (e: Exception) {
                logger.log("Error tracking query event: ${e.message}")
                false
            }
        }

    /**
     * Submits a user complaint or report about an ad.
     * @param payload The report payload
     * @return true on 2xx, false on any transport or server error
     */
    suspend fun submitUserReport(payload: UserReportPayload): Boolean =
        withContext(impressionDispatcher) {
            return@withContext try {
                val jsonBody = JsonFactory.json.encodeToString(UserReportPayload.serializer(), payload)
                val requestBody = jsonBody.toRequestBody("application/json".toMediaType())

                logger.log("Submitting user report: $jsonBody")

                val request = Request.Builder()
                    .url("${config.baseUrl}/k/report")
                    .post(requestBody)
                    .build()
                val response = httpClient.execute(request, jsonBody)

                response.use {
                    // The status is decided before the body is touched, so a failure while reading
                    // the body cannot change the result.
                    val ok = response.code in 200..299
                    if (!ok) {
                        // runCatching keeps a failure while reading the error body from escaping;
                        // it is logged as "<no body>" and the method still returns false.
                        val responseBody = runCatching { response.body?.string() }.getOrNull()
                        logger.log("User report submission failed with status ${response.code}: ${responseBody ?: "<no body>"}")
                    }
                    ok
                }
            } catch (e: Exception) {
                logger.log("Error submitting user report: ${e.message}")
                false
            }
        }
}
