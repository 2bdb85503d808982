/*
 * Holds fixed sample ads and card styles in one singleton. All four ads share one advertiser,
 * product and ad copy, and differ only in id, target URL, call-to-action text, query id and, for
 * one, an image. The style functions are composable because they read MaterialTheme, so they can
 * only be called from inside a composition.
 */
package com.valvorio.android.internal

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import com.valvorio.android.KoahAd
import com.valvorio.android.KoahAdvertiser
import com.valvorio.android.KoahCardStyle
import com.valvorio.android.KoahImageVariant
import com.valvorio.android.KoahOptions
import com.valvorio.android.KoahProduct
import com.valvorio.android.KoahResponsiveImage

internal object KoahCardMockData {
    
    // Shared mock data
    val sharedAdvertiser = KoahAdvertiser(
        domain = "techstore.com",
        favicon = "https://www.google.com/s2/favicons?domain=techstore.com&sz=76",
        name = "TechStore"
    )
    
    /**
     * The product and copy below are reused by every ad, so editing either changes all four at
     * once.
     */
    private val sharedProduct = KoahProduct(
        name = "Pixel 9"
    )
    
    private val sharedAdCopy = "Brilliant photos. Smarter AI. That's Pixel 9 for you."
    
    // Mock ads with different configurations
    val defaultAd = KoahAd(
        text = sharedAdCopy,
        id = "default123",
        type = "card",
        targetUrl = "https://techstore.com",
        ctaText = "View Collection",
        advertiser = sharedAdvertiser,
        product = sharedProduct,
        options = KoahOptions(recommendationTarget = "external"),
        queryId = "query123"
    )
    
    /**
     * The ad itself carries no styling. It differs from defaultAd only in id, CTA text and query
     * id, so its styled look must come from a style passed alongside it.
     */
    val customStyledAd = KoahAd(
        text = sharedAdCopy,
        id = "xyz789",
        type = "card",
        targetUrl = "https://techstore.com",
        ctaText = "Shop Now",
        advertiser = sharedAdvertiser,
        product = sharedProduct,
        options = KoahOptions(recommendationTarget = "external"),
        queryId = "query456"
    )
    
    /**
     * Its only distinct content is the deals target URL and the "Get Deal" CTA text.
     */
    val bottomCaptionAd = KoahAd(
        text = sharedAdCopy,
        id = "bottom123",
        type = "card",
        targetUrl = "https://techstore.com/deals",
        ctaText = "Get Deal",
        advertiser = sharedAdvertiser,
        product = sharedProduct,
        options = KoahOptions(recommendationTarget = "external"),
        queryId = "query202"
    )
    
    /**
     * The main source and each variant keep a 2:1 width-to-height ratio (800x400, then 400x200,
     * 600x300, 1200x600). Variants are listed in ascending width.
     */
    val mockResponsiveImage = KoahResponsiveImage(
        src = "https://picsum.photos/800/400",
        width = 800,
        height = 400,
        type = "image/jpeg",
        variants = listOf(
            KoahImageVariant("https://picsum.photos/400/200", 400, 200),
            KoahImageVariant("https://picsum.photos/600/300", 600, 300),
            KoahImageVariant("https://picsum.photos/1200/600", 1200, 600)
        )
    )
    
    /**
     * This is the only ad that passes an image; the other three leave that parameter at its
     * default.
     */
    val imageAd = KoahAd(
        text = sharedAdCopy,
        id = "image123",
        type = "card",
        targetUrl = "https://techstore.com/pixel9",
        ctaText = "Shop Now",
        advertiser = sharedAdvertiser,
        product = sharedProduct,
        options = KoahOptions(recommendationTarget = "external"),
        queryId = "query303",
        image = mockResponsiveImage
    )
    
    @Composable
    fun customStyle(): KoahCardStyle {
        // Typography and the tertiary container color come from the surrounding theme, so the
        // result follows it. Any field not named here keeps its KoahCardStyle default.
        return KoahCardStyle(
            backgroundColor = Color.Green,
            headlineTextStyle = MaterialTheme.typography.bodyLarge.copy(color = Color.Red),
            adTextStyle = MaterialTheme.typography.labelSmall.copy(color = Color.Blue),
            cornerRadius = 12.dp,
            horizontalPadding = 12.dp,
            contentBackgroundColor = MaterialTheme.colorScheme.tertiaryContainer,
            pillHorizontalPadding = 12.dp,
            pillVerticalPadding = 20.dp
        )
    }
    
    @Composable
    fun simpleStyle(bodyTextColor: Color = Color.Unspecified): KoahCardStyle {
        // Color.Unspecified means no color was given. For example, simpleStyle() gets a
        // TextStyle.Default headline, while simpleStyle(Color.White) gets bodyLarge recolored
        // white.
        return KoahCardStyle(
            backgroundColor = Color.Blue,
            headlineTextStyle = if (bodyTextColor != Color.Unspecified) MaterialTheme.typography.bodyLarge.copy(color = bodyTextColor) else TextStyle.Default,
        )
    }
}
