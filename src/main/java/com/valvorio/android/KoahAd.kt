/*
 * Holds one ad as kotlinx.serialization reads or writes it from JSON, with snake_case keys mapped
 * onto Kotlin names.
 */
package com.valvorio.android

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only queryExternalId has no default, so decoding fails without query_external_id. Each
 * on_click_actions element goes through KoahOnClickActionSerializer. Product is the only field
 * that can be reassigned.
 */
@Serializable
data class KoahAd(
    @SerialName("ad_text") val adText: String? = null,
    @SerialName("ad_external_id") val adExternalId: String? = null,
    @SerialName("ad_link") val adLink: String? = null,
    @SerialName("ad_cta") val adCta: String? = null,
    val advertiser: KoahAdvertiser? = null,
    var product: KoahProduct? = null,
    val options: KoahOptions = KoahOptions(),
    @SerialName("query_external_id") val queryExternalId: String,
    @SerialName("ad_image") val adImage: KoahResponsiveImage? = null,
    @SerialName("on_click_actions") val onClickActions: List<@Serializable(with = KoahOnClickActionSerializer::class) KoahOnClickAction>? = null,
    val format: String? = null,
    @SerialName("poll_options") val pollOptions: List<KoahPollOption>? = null,
    val size: String? = null,
    val demo: Boolean? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("from_cache") val fromCache: Boolean? = null
)
