package com.valvorio.android.internal.utils

import com.valvorio.android.KoahResponsiveImage

/**
 * Helper object for selecting the optimal image variant based on container width and display density.
 */
internal object ImageVariantSelector {

    /**
     * Selects the best image variant URL based on the container width and display density.
     *
     * @param image The responsive image descriptor with variants
     * @param containerWidthPx The width of the container in pixels
     * @param density The display density (pixels per dp)
     * @return The URL of the optimal variant, or the original image URL if no suitable variant is found
     */
    fun selectBestVariant(
        image: KoahResponsiveImage,
        containerWidthPx: Int,
        density: Float
    ): String {
        if (image.variants.isEmpty()) return image.url

        // A containerWidthPx of 360 at density 3.0 gives a target of 1080. toInt drops any
        // fraction.
        val targetWidth = (containerWidthPx * density).toInt()

        // Sort variants by width ascending
        val sortedVariants = image.variants.sortedBy { it.width }

        // Find the smallest variant that is >= target width
        val selectedVariant = sortedVariants.firstOrNull { it.width >= targetWidth }

        // If no suitable variant found (target is larger than all variants), use the largest available
        val fallbackVariant = sortedVariants.lastOrNull()

        // The early return guarantees at least one variant, so the fallback is never null and
        // image.url is not reached here.
        return selectedVariant?.url ?: fallbackVariant?.url ?: image.url
    }

    /**
     * Calculates the aspect ratio from an image's width and height.
     *
     * @param image The responsive image descriptor
     * @return The aspect ratio (width / height), or 1 if the height is not positive
     */
    fun calculateAspectRatio(image: KoahResponsiveImage): Float {
        // A zero height would otherwise give an infinite or NaN ratio.
        if (image.height <= 0) return 1f
        return image.width.toFloat() / image.height.toFloat()
    }
}
