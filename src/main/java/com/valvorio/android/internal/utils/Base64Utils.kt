package com.valvorio.android.internal.utils

import android.util.Base64

/**
 * Base64 utility functions for the Koah SDK.
 * Encodes to URL-safe Base64; decodes both URL-safe and standard Base64.
 */
internal object Base64Utils {

    /**
     * Encodes a string to URL-safe Base64 (padded, URL-safe alphabet, no line wrapping).
     */
    fun encodeBase64UrlSafe(value: String): String {
        val bytes = value.toByteArray(Charsets.UTF_8)
        val encoded = Base64.encodeToString(bytes, Base64.NO_WRAP)
        // Convert to the URL-safe alphabet
        return encoded.replace('+', '-').replace('/', '_')
    }

    /**
     * Decodes a URL-safe Base64 string to bytes.
     * Handles both URL-safe and standard Base64 formats.
     *
     * @param encoded The Base64-encoded string (URL-safe or standard format)
     * @return The decoded bytes
     * @throws IllegalArgumentException if the input is not valid Base64
     */
    fun decodeBase64UrlSafe(encoded: String): ByteArray {
        // Convert URL-safe Base64 to standard Base64
        val standardBase64 = encoded.replace('-', '+').replace('_', '/')

        // Add padding if necessary
        val paddedBase64 = if (standardBase64.endsWith("=") || standardBase64.length % 4 == 0) {
            standardBase64
        } else {
            // Length 10 leaves remainder 2, so two '=' are added to make 12. Remainder 1 gets
            // three and still fails to decode.
            val padding = (4 - (standardBase64.length % 4)) and 3
            standardBase64 + "=".repeat(padding)
        }

        return Base64.decode(paddedBase64, Base64.NO_WRAP)
    }
}
