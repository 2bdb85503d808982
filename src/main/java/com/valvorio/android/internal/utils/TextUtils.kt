package com.valvorio.android.internal.utils

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle

/**
 * Build an AnnotatedString with the product name highlighted
 */
internal fun buildHighlightedAdText(
    adText: String,
    productName: String?,
    highlightColor: Color
): AnnotatedString {
    // An empty productName matches at index 0, which gives a zero-length highlight and annotation.
    if (productName == null) {
        return AnnotatedString(adText)
    }

    // Find the product name case-insensitively
    val startIndex = adText.indexOf(productName, ignoreCase = true)

    if (startIndex == -1) {
        // Product name not found, return plain text
        return AnnotatedString(adText)
    }

    // Only the first match is styled and tagged; later occurrences stay plain.
    return buildAnnotatedString {
        // Add text before the product name
        append(adText.substring(0, startIndex))

        // Add highlighted product name
        val productStart = length
        withStyle(
            style = SpanStyle(
                color = highlightColor,
                fontWeight = FontWeight.SemiBold
            )
        ) {
            // The slice comes from adText, so the highlight keeps the ad's own casing rather than
            // productName's.
            append(adText.substring(startIndex, startIndex + productName.length))
        }

        // Add annotation for click handling
        addStringAnnotation(
            tag = "HIGHLIGHT",
            annotation = "product",
            start = productStart,
            end = productStart + productName.length
        )

        // Add text after the product name
        append(adText.substring(startIndex + productName.length))
    }
}
