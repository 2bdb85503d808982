package com.valvorio.android.internal

import com.valvorio.android.KoahAd
import com.valvorio.android.KoahAdvertiser
import com.valvorio.android.KoahImageVariant
import com.valvorio.android.KoahOnClickAction
import com.valvorio.android.KoahOptions
import com.valvorio.android.KoahPollOption
import com.valvorio.android.KoahProduct
import com.valvorio.android.KoahResponsiveImage
import com.valvorio.android.PollVoteResult

/**
 * Mock ad data for previews, tests, and development.
 * Contains sample ads demonstrating various configurations.
 */
internal object KoahAdMockData {

    // Shared data
    val sharedAdvertiser = KoahAdvertiser(
        name = "TechStore",
        domain = "techstore.com",
        favicon = "https://www.google.com/s2/favicons?domain=techstore.com&sz=76",
    )

    /**
     * Shared by the Pixel 9 samples only; the poll and small card ads leave product unset.
     */
    private val sharedProduct = KoahProduct(
        name = "Pixel 9",
    )

    // Shared ad copy for Pixel 9 ads
    private val sharedAdCopy = "Brilliant photos. Smarter AI. That's Pixel 9 for you."

    // Test survey action
    val testSurveyAction = KoahOnClickAction.Survey(
        title = "Before you go — quick question! What best describes your interest?",
        options = listOf("I want this", "Comparing", "Browsing"),
        cooldownSeconds = 10,
    )

    /**
     * Attached to the default, custom styled, bottom caption and image ads only; the expandable,
     * poll and small card samples carry no click actions.
     */
    private val testOnClickActions = listOf(testSurveyAction)

    // Sample image for image ad testing
    val mockResponsiveImage = KoahResponsiveImage(
        source = "https://picsum.photos/800/400",
        width = 800,
        height = 400,
        type = "image/jpeg",
        alternatives = listOf(
            KoahImageVariant(source = "https://picsum.photos/400/200", width = 400, height = 200),
            KoahImageVariant(source = "https://picsum.photos/600/300", width = 600, height = 300),
            KoahImageVariant(source = "https://picsum.photos/1200/600", width = 1200, height = 600),
        ),
    )

    /**
     * Tracking and externalConversationId differ in every sample here, so each preview stays
     * distinguishable by those values.
     */
    val defaultAd = KoahAd(
        text = sharedAdCopy,
        tracking = "default123",
        clickUrl = "https://techstore.com",
        ctaText = "View Collection",
        advertiser = sharedAdvertiser,
        product = sharedProduct,
        options = KoahOptions(metadata = "external"),
        externalConversationId = "query123",
        onClickActions = testOnClickActions,
    )

    /**
     * Same copy, advertiser and product as defaultAd; only tracking, CTA text and conversation id
     * change, and nothing here sets a style.
     */
    val customStyledAd = KoahAd(
        text = sharedAdCopy,
        tracking = "xyz789",
        clickUrl = "https://techstore.com",
        ctaText = "Shop Now",
        advertiser = sharedAdvertiser,
        product = sharedProduct,
        options = KoahOptions(metadata = "external"),
        externalConversationId = "query456",
        onClickActions = testOnClickActions,
    )

    /**
     * The only sample whose click URL points at the deals path.
     */
    val bottomCaptionAd = KoahAd(
        text = sharedAdCopy,
        tracking = "bottom123",
        clickUrl = "https://techstore.com/deals",
        ctaText = "Get Deal",
        advertiser = sharedAdvertiser,
        product = sharedProduct,
        options = KoahOptions(metadata = "external"),
        externalConversationId = "query202",
        onClickActions = testOnClickActions,
    )

    /**
     * One of only two samples with mockResponsiveImage; the other is smallCardWithImageAd, which
     * also sets size to small.
     */
    val imageAd = KoahAd(
        text = sharedAdCopy,
        tracking = "image123",
        clickUrl = "https://techstore.com/pixel9",
        ctaText = "Shop Now",
        advertiser = sharedAdvertiser,
        product = sharedProduct,
        options = KoahOptions(metadata = "external"),
        externalConversationId = "query303",
        image = mockResponsiveImage,
        onClickActions = testOnClickActions,
    )

    // Expandable ad for testing
    val expandableAd = KoahAd(
        text = "Discover how teams cut meeting time in half with async collaboration.",
        tracking = "expandable123",
        clickUrl = "https://techstore.com/pixel9",
        ctaText = "Learn more",
        advertiser = sharedAdvertiser,
        product = sharedProduct,
        options = KoahOptions(metadata = "external"),
        externalConversationId = "query-expandable-001",
        format = "expandable",
    )

    /**
     * Two paragraphs separated by a single newline character, kept as a compile-time constant.
     */
    const val MOCK_EXPANDED_CONTENT =
        "Teams using async-first workflows report 40% fewer meetings and higher satisfaction. The key is giving people control over when they consume information, rather than forcing real-time attendance.\n" +
        "Acme Async provides threaded discussions, recorded walkthroughs, and smart summaries so nothing gets lost. Studies show that well-implemented async tools reduce context-switching costs by up to 60%, leading to deeper focus periods and higher quality output across engineering, design, and product teams."

    // Poll ad for testing
    val pollAd = KoahAd(
        text = "Which feature matters most when choosing a smartphone?",
        tracking = "poll123",
        advertiser = sharedAdvertiser,
        options = KoahOptions(metadata = "external"),
        externalConversationId = "query-poll-001",
        format = "poll",
        pollOptions = listOf(
            KoahPollOption(id = 1, label = "Camera quality", index = 0),
            KoahPollOption(id = 2, label = "Battery life", index = 1),
            KoahPollOption(id = 3, label = "Performance", index = 2),
        ),
    )

    // Small card ad without image
    val smallCardAd = KoahAd(
        text = "Brilliant photos. Smarter AI. That's Pixel 9 — the phone that thinks ahead for you.",
        tracking = "small123",
        clickUrl = "https://techstore.com/pixel9",
        advertiser = sharedAdvertiser,
        options = KoahOptions(metadata = "external"),
        externalConversationId = "query-small-001",
        size = "small",
    )

    // Small card ad with image for testing image display in card mode
    val smallCardWithImageAd = KoahAd(
        text = "Discover the new Pixel 9 with AI-powered camera features.",
        tracking = "small-img-123",
        clickUrl = "https://techstore.com/pixel9",
        advertiser = sharedAdvertiser,
        options = KoahOptions(metadata = "external"),
        externalConversationId = "query-small-002",
        image = mockResponsiveImage,
        size = "small",
    )

    // Mock poll vote result
    val MOCK_POLL_VOTE_RESULT = PollVoteResult(
        votes = mapOf(1 to 46, 2 to 33, 3 to 21),
        selectedOptionId = 1,
    )
}
