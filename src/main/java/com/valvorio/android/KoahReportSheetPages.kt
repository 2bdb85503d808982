/*
 * Draws the two pages of the ad report sheet. EntryPage explains the ad and offers the way into
 * reporting. ReasonsPage lists every report reason, the error, the submit button and, after
 * success, a thank-you message. Both pages hold no state: the caller owns the page, selected
 * reason, status and error, and passes callbacks that change them.
 */
package com.valvorio.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.valvorio.android.internal.utils.kModalContentSpacing
import com.valvorio.android.internal.utils.kModalFormMainContentVerticalPadding

/** First page of the report sheet: what the sheet is, and the way on to the reasons. */
@Composable
internal fun EntryPage(
    theme: ResolvedKoahTheme,
    onReportClick: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(kModalContentSpacing)) {
        Text("About this ad", style = titleStyle(theme))
        Text(
            "This ad was chosen from the conversation on screen.",
            style = TextStyle(color = theme.textSecondary, fontFamily = theme.fontFamily, fontSize = 14.sp),
        )
        // The whole full-width row is the tap target, with vertical padding that enlarges it.
        Text(
            "Report ad",
            style = TextStyle(color = theme.textPrimary, fontFamily = theme.fontFamily, fontSize = 16.sp),
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onReportClick)
                .padding(vertical = kModalFormMainContentVerticalPadding),
        )
    }
}

/** Second page: the reasons to pick from, the submit button and the outcome of a submit. */
@Composable
internal fun ReasonsPage(
    theme: ResolvedKoahTheme,
    selectedReason: KoahAdReportReason?,
    status: ReportStatus,
    errorMessage: String?,
    onBackClick: () -> Unit,
    onReasonClick: (KoahAdReportReason) -> Unit,
    onSubmit: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(kModalContentSpacing)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBackClick) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = theme.textPrimary)
            }
            Text("Report ad", style = titleStyle(theme))
        }
        // On success only the header and thank-you text are drawn; the reasons, error and button
        // are skipped, so this page offers no further submit.
        if (status == ReportStatus.SUCCESS) {
            Text(
                "Thanks for your report. We will review this ad.",
                style = TextStyle(color = theme.textPrimary, fontFamily = theme.fontFamily, fontSize = 16.sp),
                modifier = Modifier.padding(vertical = kModalFormMainContentVerticalPadding),
            )
            return@Column
        }
        // One row per enum entry, in declaration order; the row is selectable, so a tap on the
        // label or the radio picks the reason.
        KoahAdReportReason.entries.forEach { reason ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .selectable(selected = reason == selectedReason, onClick = { onReasonClick(reason) }),
            ) {
                // onClick is null so the click goes to the row's selectable modifier alone, not to
                // two handlers.
                RadioButton(
                    selected = reason == selectedReason,
                    onClick = null,
                    colors = RadioButtonDefaults.colors(selectedColor = theme.accentStrong),
                )
                Text(
                    stringResource(reason.displayNameRes),
                    style = TextStyle(color = theme.textPrimary, fontFamily = theme.fontFamily, fontSize = 15.sp),
                )
            }
        }
        // Shown whenever the caller passes a message, whatever the status, in a fixed colour
        // rather than a theme one.
        errorMessage?.let {
            Text(it, style = TextStyle(color = Color(0xFFD32F2F), fontFamily = theme.fontFamily, fontSize = 14.sp))
        }
        // Disabled until a reason is chosen and while a submit is in flight, so a second submit
        // cannot start. After a failure it is enabled again and labelled Retry.
        Button(
            onClick = onSubmit,
            enabled = selectedReason != null && status != ReportStatus.SUBMITTING,
            shape = RoundedCornerShape(theme.ctaCornerRadius),
            colors = ButtonDefaults.buttonColors(containerColor = theme.accentStrong, contentColor = theme.onAccent),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                when (status) {
                    ReportStatus.SUBMITTING -> "Submitting…"
                    ReportStatus.FAILED -> "Retry"
                    else -> "Submit"
                },
            )
        }
    }
}

/**
 * Shared heading style for both pages: primary text colour, theme font, 18 sp, semibold.
 */
private fun titleStyle(theme: ResolvedKoahTheme) =
    TextStyle(color = theme.textPrimary, fontFamily = theme.fontFamily, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
