package com.valvorio.android

/**
 * Private to this file, so only code here can refer to these pages.
 */
private enum class ReportPage {
    ENTRY,
    REASONS,
}
