package com.quameren.desktop.mcp

import com.quameren.desktop.analytics.AnalyticsEvent

/** The categorized outcome of one tool call, as reported to analytics. */
internal data class ToolAnalyticsOutcome(
    val event: AnalyticsEvent,
    val result: String,
    val errorCategory: String? = null,
    val errorType: String? = null,
    val failedStage: String? = null
)
