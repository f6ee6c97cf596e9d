/*
 * Immutable per-worker row tied to one run through workflowId and runId; item counts and duration
 * are nullable, warnings is not.
 */
package com.quameren.desktop.datastore

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
public data class DashboardRunWorkerProjection(
    val workflowId: String,
    val runId: String,
    val workerId: String,
    val workerName: String,
    val status: String,
    val itemsIn: Int?,
    val itemsOut: Int?,
    val warnings: Int,
    val durationMillis: Long?,
)
