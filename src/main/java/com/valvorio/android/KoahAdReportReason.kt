/*
 * Lists the reasons a user can give when reporting an ad, each tied to a string resource that
 * gives its label.
 */
package com.valvorio.android

import androidx.annotation.StringRes
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialization writes each value by its SerialName, so renaming an entry leaves its serialized
 * value unchanged.
 */
@Serializable
enum class KoahAdReportReason(@StringRes val displayNameRes: Int) {
    @SerialName("inappropriate")
    INAPPROPRIATE(R.string.koah_report_reason_inappropriate),

    @SerialName("misleading")
    MISLEADING(R.string.koah_report_reason_misleading),

    @SerialName("shown_alongside_sensitive")
    SHOWN_ALONGSIDE_SENSITIVE(R.string.koah_report_reason_shown_alongside_sensitive),

    @SerialName("repeated")
    REPEATED(R.string.koah_report_reason_repeated),

    @SerialName("other")
    OTHER(R.string.koah_report_reason_other)
}
