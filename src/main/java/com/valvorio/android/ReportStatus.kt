/*
 * Report states: filling in the form, submitting, succeeded, or failed.
 */
package com.valvorio.android

internal enum class ReportStatus {
    FORM,
    SUBMITTING,
    SUCCESS,
    FAILED,
}
