package com.quameren.dashboard.sdk

import java.time.Instant

/**
 * Summary of one workflow schedule: its names, whether it is enabled, its next and last run and a
 * readable rule summary.
 */
data class DashboardAutomationSummary(
    val scheduleId: String,
    val workflowId: String,
    val workflowName: String,
    val scheduleName: String,
    val enabled: Boolean,
    val nextRunAt: Instant?,
    val lastRunAt: Instant?,
    val lastRunStatus: String?,
    val ruleSummary: String,
    val updatedAt: Instant,
)
