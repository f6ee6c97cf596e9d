/*
 * Holds one automation occurrence as an immutable value: the schedule and workflow snapshot it
 * came from, its planned timing, status and reasons, start attempts and the run it produced.
 */
package com.quameren.desktop.database

/**
 * As a data class, equality, hashCode and copy cover every constructor field; timestamps are plain
 * Long values with no unit fixed here, and late and catchUp are Long rather than Boolean.
 */
data class AutomationOccurrence(
    val id: String,
    val scheduleId: String,
    val workflowIdSnapshot: String,
    val workflowNameSnapshot: String,
    val plannedAt: Long,
    val windowStart: Long?,
    val windowEnd: Long?,
    val ruleIdsJson: String,
    val previousPlannedAt: Long?,
    val previousSuccessfulPlannedAt: Long?,
    val status: String,
    val reasonCode: String?,
    val safeDetail: String?,
    val absorbedIntoOccurrenceId: String?,
    val queueReason: String?,
    val dueAt: Long?,
    val startedAt: Long?,
    val finishedAt: Long?,
    val late: Long,
    val catchUp: Long,
    val startAttemptCount: Long,
    val nextStartAttemptAt: Long?,
    val runRequestId: String?,
    val runId: String?,
    val runRelativePath: String?,
    val workflowRevision: String?,
    val runSpecHash: String?,
    val triggerContextJson: String?,
    val source: String,
    val delayMs: Long?,
    val createdAt: Long,
    val updatedAt: Long,
)
