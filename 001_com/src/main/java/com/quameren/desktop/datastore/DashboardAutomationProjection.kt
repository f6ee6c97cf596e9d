/*
 * Immutable holder pairing a schedule with its workflow, enabled flag, fire timestamps, last
 * status and rule summary.
 */
package com.quameren.desktop.datastore

data class DashboardAutomationProjection(
    val scheduleId: String,
    val workflowId: String,
    val workflowName: String,
    val scheduleName: String,
    val enabled: Boolean,
    val nextFireAt: Long?,
    val lastFireAt: Long?,
    val lastStatus: String?,
    val ruleSummary: String,
    val updatedAt: Long,
)
