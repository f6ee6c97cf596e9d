/*
 * Immutable row describing one workflow run; data class equality compares every field, so rows
 * differing only in updatedAt are unequal.
 */
package com.quameren.desktop.datastore

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
public data class DashboardRunProjection(
    val workflowId: String,
    val runId: String,
    val workflowName: String,
    val status: String,
    val source: String,
    val scheduleId: String?,
    val occurrenceId: String?,
    val startedAt: Long,
    val endedAt: Long?,
    val durationMillis: Long?,
    val updatedAt: Long,
)
