/*
 * Pairs schedule summaries and recent runs with an optional reconciliation time.
 */
package com.quameren.dashboard.sdk

import java.time.Instant

data class DashboardOperationalSnapshot(
    val automations: List<DashboardAutomationSummary>,
    val recentRuns: List<DashboardRunSummary>,
    val reconciledAt: Instant?,
)
