/*
 * Carries one batch of run, worker and automation projections, with non-null cursors, a
 * reconciliation time and flags for replacing runs and automations.
 */
package com.quameren.desktop.datastore

data class DashboardProjectionReplacement(
    val runCursor: String,
    val automationCursor: String,
    val reconciledAt: Long,
    val replaceRuns: Boolean,
    val replaceAutomations: Boolean,
    val runs: List<DashboardRunProjection>,
    val workers: List<DashboardRunWorkerProjection>,
    val automations: List<DashboardAutomationProjection>,
)
