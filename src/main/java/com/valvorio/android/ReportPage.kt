package com.valvorio.android

/**
 * Internal, so the report sheet's page content can switch between these pages.
 */
internal enum class ReportPage {
    ENTRY,
    REASONS,
}
