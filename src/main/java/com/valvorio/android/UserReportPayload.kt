package com.valvorio.android

import kotlinx.serialization.Serializable

/**
 * Report submission payload.
 */
@Serializable
public data class UserReportPayload(
    val queryExternalId: String,
    val reason: KoahAdReportReason,
)
