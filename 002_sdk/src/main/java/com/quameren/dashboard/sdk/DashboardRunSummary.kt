/*
 * Immutable record of one workflow run for the dashboard; schedule, occurrence, end time and
 * duration may be null.
 */
package com.quameren.dashboard.sdk

import java.time.Duration
import java.time.Instant

public data class DashboardRunSummary(
  val workflowId: String,
  val workflowName: String,
  val runId: String,
  val status: String,
  val source: String,
  val scheduleId: String?,
  val occurrenceId: String?,
  val startedAt: Instant,
  val endedAt: Instant?,
  val duration: Duration?,
  val updatedAt: Instant,
)
