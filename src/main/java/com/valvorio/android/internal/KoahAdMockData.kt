/*
 * Holds fixed KoahAd samples and related values, all built once when the object is first touched.
 * Every ad reuses one advertiser and external navigation. Several also reuse the same product,
 * copy, survey action or image, so samples differ mainly in their ids and in fields such as
 * format, size, adImage, link or CTA. Properties initialize top to bottom, so the shared pieces
 * must stay declared above the ads that reference them. The poll sample's option ids 1, 2 and 3
 * match the keys of MOCK_POLL_VOTE_RESULT, whose 46, 33 and 21 sum to 100, with option 1, Camera
 * quality, selected.
 */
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
        rootDomain = "techstore.com",
        iconUrl = "https://www.google.com/s2/favicons?domain=techstore.com&sz=76",
    )

    /**
     * Only the ads that use sharedAdCopy and expandableAd pass this product. pollAd and both
     * small-card ads omit it, so they get KoahAd's default for that parameter.
     */
    private val sharedProduct = KoahProduct(
        name = "Pixel 9",
    )

    // Shared ad copy for Pixel 9 ads
    private val sharedAdCopy = "Brilliant photos. Smarter AI. That's Pixel 9 for you."

    // Test survey action
    val testSurveyAction = KoahOnClickAction.Survey(
        question = "Before you go — quick question! What best describes your interest?",
        options = listOf("I want this", "Comparing", "Browsing"),
        countdownSeconds = 10,
    )

    /**
     * One list instance holding just the survey, passed by defaultAd, customStyledAd,
     * bottomCaptionAd and imageAd. The expandable, poll and small-card samples pass no
     * onClickActions.
     */
    private val testOnClickActions = listOf(testSurveyAction)

    // Sample image for image ad testing
    val mockResponsiveImage = KoahResponsiveImage(
        url = "https://picsum.photos/800/400",
        width = 800,
        height = 400,
        contentType = "image/jpeg",
        variants = listOf(
            KoahImageVariant(url = "https://picsum.photos/400/200", width = 400, height = 200),
            KoahImageVariant(url = "https://picsum.photos/600/300", width = 600, height = 300),
            KoahImageVariant(url = "https://picsum.photos/1200/600", width = 1200, height = 600),
        ),
    )

    /**
     * adExternalId and queryExternalId differ in every sample here, so each preview stays
     * distinguishable by those values.
     */
    val defaultAd = KoahAd(
        adText = sharedAdCopy,
        adExternalId = "default123",
        adLink = "https://techstore.com",
        adCta = "View Collection",
        advertiser = sharedAdvertiser,
        product = sharedProduct,
        options = KoahOptions(navigationType = "external"),
        queryExternalId = "query123",
        onClickActions = testOnClickActions,
    )

    /**
     * Same copy, advertiser and product as defaultAd; only the ids and CTA text
     * change, and nothing here sets a style.
     */
    val customStyledAd = KoahAd(
        adText = sharedAdCopy,
        adExternalId = "xyz789",
        adLink = "https://techstore.com",
        adCta = "Shop Now",
        advertiser = sharedAdvertiser,
        product = sharedProduct,
        options = KoahOptions(navigationType = "external"),
        queryExternalId = "query456",
        onClickActions = testOnClickActions,
    )

    /**
     * Compared with defaultAd, only the ids, the /deals link and the Get Deal CTA differ. No field
     * here sets a caption position.
     */
    val bottomCaptionAd = KoahAd(
        adText = sharedAdCopy,
        adExternalId = "bottom123",
        adLink = "https://techstore.com/deals",
        adCta = "Get Deal",
        advertiser = sharedAdvertiser,
        product = sharedProduct,
        options = KoahOptions(navigationType = "external"),
        queryExternalId = "query202",
        onClickActions = testOnClickActions,
    )

    /**
     * imageAd and smallCardWithImageAd are the only samples with adImage, and both share
     * mockResponsiveImage. Its 800x400 source and its 400x200, 600x300 and 1200x600 variants all
     * keep a 2:1 ratio, e.g. 1200 / 600 = 2.
     */
    val imageAd = KoahAd(
        adText = sharedAdCopy,
        adExternalId = "image123",
        adLink = "https://techstore.com/pixel9",
        adCta = "Shop Now",
        advertiser = sharedAdvertiser,
        product = sharedProduct,
        options = KoahOptions(navigationType = "external"),
        queryExternalId = "query303",
        adImage = mockResponsiveImage,
        onClickActions = testOnClickActions,
    )

    // Expandable ad for testing
    val expandableAd = KoahAd(
        adText = "Discover how teams cut meeting time in half with async collaboration.",
        adExternalId = "expandable123",
        adLink = "https://techstore.com/pixel9",
        adCta = "Learn more",
        advertiser = sharedAdvertiser,
        product = sharedProduct,
        options = KoahOptions(navigationType = "external"),
        queryExternalId = "query-expandable-001",
        format = "expandable",
    )

    /**
     * Two paragraphs joined by a newline. const is allowed because the concatenation uses only
     * string literals, so it is folded at compile time. expandableAd itself holds no such text, so
     * this string sits beside it as a separate value.
     */
    const val MOCK_EXPANDED_CONTENT =
        "Teams using async-first workflows report 40% fewer meetings and higher satisfaction. The key is giving people control over when they consume information, rather than forcing real-time attendance.\n" +
        "Acme Async provides threaded discussions, recorded walkthroughs, and smart summaries so nothing gets lost. Studies show that well-implemented async tools reduce context-switching costs by up to 60%, leading to deeper focus periods and higher quality output across engineering, design, and product teams."

    // Poll ad for testing
    val pollAd = KoahAd(
        adText = "Which feature matters most when choosing a smartphone?",
        adExternalId = "poll123",
        advertiser = sharedAdvertiser,
        options = KoahOptions(navigationType = "external"),
        queryExternalId = "query-poll-001",
        format = "poll",
        pollOptions = listOf(
            KoahPollOption(id = 1, text = "Camera quality", position = 0),
            KoahPollOption(id = 2, text = "Battery life", position = 1),
            KoahPollOption(id = 3, text = "Performance", position = 2),
        ),
    )

    // Small card ad without image
    val smallCardAd = KoahAd(
        adText = "Brilliant photos. Smarter AI. That's Pixel 9 — the phone that thinks ahead for you.",
        adExternalId = "small123",
        adLink = "https://techstore.com/pixel9",
        advertiser = sharedAdvertiser,
        options = KoahOptions(navigationType = "external"),
        queryExternalId = "query-small-001",
        size = "small",
    )

    // Small card ad with image for testing image display in card mode
    val smallCardWithImageAd = KoahAd(
        adText = "Discover the new Pixel 9 with AI-powered camera features.",
        adExternalId = "small-img-123",
        adLink = "https://techstore.com/pixel9",
        advertiser = sharedAdvertiser,
        options = KoahOptions(navigationType = "external"),
        queryExternalId = "query-small-002",
        adImage = mockResponsiveImage,
        size = "small",
    )

    // Mock poll vote result
    val MOCK_POLL_VOTE_RESULT = PollVoteResult(
        percentages = mapOf(1 to 46, 2 to 33, 3 to 21),
        selectedOptionId = 1,
    )
}
