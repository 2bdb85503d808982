/*
 * Shows one page of an ad report sheet, chosen by the page passed in, and reads and writes mutable
 * state owned by its caller. The entry page leads to the reasons page, where the user picks a
 * reason and submits it. Submission runs in the supplied coroutine scope and sets the status to
 * SUBMITTING, then to SUCCESS, or to FAILED with the fallback text.
 */
package com.valvorio.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class KoahReportSheetPageContent(
    private val theme: ResolvedKoahTheme,
    private val pageState: MutableState<ReportPage>,
    private val statusState: MutableState<ReportStatus>,
    private val selectedReasonState: MutableState<KoahAdReportReason?>,
    private val errorMessageState: MutableState<String?>,
    private val scope: CoroutineScope,
    private val ad: KoahAd,
    private val errorFallback: String,
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        currentPage: ReportPage,
    ) {
        when (currentPage) {
            ReportPage.ENTRY ->
                EntryPage(
                    theme = theme,
                    onReportClick = { pageState.value = ReportPage.REASONS },
                )
            ReportPage.REASONS ->
                ReasonsPage(
                    theme = theme,
                    selectedReason = selectedReasonState.value,
                    status = statusState.value,
                    errorMessage = errorMessageState.value,
                    onBackClick = { pageState.value = ReportPage.ENTRY },
                    onReasonClick = { reason ->
                        if (statusState.value != ReportStatus.SUBMITTING) {
                            // Reason changes are ignored while submitting, so the shown selection
                            // matches the one being sent.
                            selectedReasonState.value = reason
                            // After a failure, picking a reason resets the status to FORM so the
                            // user can retry, and the old error text stays until the next submit
                            // clears it.
                            if (statusState.value == ReportStatus.FAILED) {
                                statusState.value = ReportStatus.FORM
                            }
                        }
                    },
                    onSubmit = {
                        val selected = selectedReasonState.value ?: return@ReasonsPage
                        if (statusState.value != ReportStatus.SUBMITTING) {
                            // Setting SUBMITTING before launching makes a second tap a no-op
                            // instead of a duplicate request.
                            statusState.value = ReportStatus.SUBMITTING
                            errorMessageState.value = null
                            // The request runs on the caller's scope, so cancelling that scope
                            // drops it with no status update.
                            scope.launch {
                                val ok = Koah.submitUserReport(ad.queryExternalId, selected)
                                if (ok) {
                                    statusState.value = ReportStatus.SUCCESS
                                } else {
                                    statusState.value = ReportStatus.FAILED
                                    // The message is always the fixed fallback, because the submit
                                    // call returns only a boolean.
                                    errorMessageState.value = errorFallback
                                }
                            }
                        }
                    },
                )
        }
    }
}
