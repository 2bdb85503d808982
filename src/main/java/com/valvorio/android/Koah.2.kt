package com.valvorio.android

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Parse an ISO-8601 `expires_at` timestamp (UTC, `Z` suffix) into epoch millis.
 * Returns `null` for blank input or when no supported format matches.
 * Supported formats:
 *
 *   - `yyyy-MM-dd'T'HH:mm:ss.SSS'Z'` (with fractional seconds)
 *   - `yyyy-MM-dd'T'HH:mm:ss'Z'` (no fractional seconds)
 */
internal fun parseExpiresAtMs(iso8601: String?): Long? {
    if (iso8601.isNullOrBlank()) return null
    // Try fractional first, then no-fractional.
    val formats = arrayOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
    )
    val tz = TimeZone.getTimeZone("UTC")
    for (pattern in formats) {
        try {
            val sdf = SimpleDateFormat(pattern, Locale.US).apply {
                // Pins UTC; otherwise the quoted Z is plain text and the device zone shifts the
                // result.
                timeZone = tz
            }
            // parse needs only a matching prefix, so any text after the Z is ignored.
            val date = sdf.parse(iso8601)
            if (date != null) return date.time
        } catch (_: ParseException) {
            // try next format
        } catch (_: Exception) {
            // try next format
        }
    }
    return null
}
