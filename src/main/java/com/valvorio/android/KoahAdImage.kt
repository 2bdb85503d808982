package com.valvorio.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.valvorio.android.internal.utils.ImageVariantSelector
import com.valvorio.android.internal.utils.KoahImageLoader

/**
 * Displays the ad image, picking the image variant that best fits the measured width.
 *
 * The image is clickable only when [onClick] is given.
 */
@Composable
internal fun KoahAdImage(
    image: KoahResponsiveImage,
    onClick: (() -> Unit)? = null,
    cornerRadius: Dp = DEFAULT_CORNER_RADIUS,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // Keyed into the variant selection below, so a density change picks a new variant.
    val displayDensity = density.density
    val imageLoader: ImageLoader = KoahImageLoader.getInstance(context)

    // Track container width for responsive image selection
    var containerWidthPx by remember { mutableIntStateOf(0) }

    // Calculate the best image variant based on measured width (no state needed)
    val selectedImageUrl = remember(image, containerWidthPx, displayDensity) {
        // Width is 0 until the first layout pass reports it through onGloballyPositioned, and each
        // new width recomposes and reselects.
        if (containerWidthPx > 0) {
            ImageVariantSelector.selectBestVariant(image, containerWidthPx, displayDensity)
        } else {
            // A null URL makes AsyncImage load nothing, so the placeholder background shows first,
            // already sized by aspectRatio.
            null // Wait for width measurement
        }
    }

    // Calculate aspect ratio for layout constraints (no state needed)
    val aspectRatio = remember(image) { ImageVariantSelector.calculateAspectRatio(image) }

    // Create the click modifier to handle ad interactions
    val clickModifier = if (onClick != null) {
        // Chained after clip, so the touch indication stays inside the rounded corners.
        Modifier.clickable(onClick = onClick)
    } else {
        // Without onClick the image takes no clicks and shows no touch feedback.
        Modifier
    }

    // Render the image with proper sizing and click handling
    AsyncImage(
        model = ImageRequest.Builder(context)
            .data(selectedImageUrl)
            .crossfade(true)
            .build(),
        contentDescription = "Ad image",
        imageLoader = imageLoader,
        modifier = modifier
            .fillMaxWidth()
            .onGloballyPositioned { coordinates ->
                containerWidthPx = coordinates.size.width
            }
            .aspectRatio(aspectRatio) // Maintain aspect ratio
            .background(
                color = IMAGE_PLACEHOLDER_COLOR,
                shape = RoundedCornerShape(cornerRadius)
            )
            .clip(RoundedCornerShape(cornerRadius))
            .then(clickModifier),
        contentScale = ContentScale.Fit // Fit image within bounds while preserving aspect ratio
    )
}

// Theme-independent constants.
private val DEFAULT_CORNER_RADIUS = 10.dp
/**
 * Fills the reserved area whenever no image is drawn, such as while loading.
 */
private val IMAGE_PLACEHOLDER_COLOR = Color(0xFFF3F3F3)
