/*
 * Holds a full stored occurrence: the creation fields plus queue reason, lateness, timing,
 * start-attempt counters and run identifiers.
 */
package com.quameren.desktop.automation.persistence

/**
 * Unlike NewAutomationOccurrence, no field has a default. ruleIds is a decoded list rather than
 * DevicePendingOccurrence's JSON string, and there is no claim owner or claim expiry.
 */
data class StoredAutomationOccurrence(
    val id: String,
    val scheduleId: String,
    val workflowId: String,
    val workflowName: String,
    val plannedAt: Long,
    val windowStart: Long?,
    val windowEnd: Long?,
    val ruleIds: List<String>,
    val previousPlannedAt: Long?,
    val previousSuccessfulPlannedAt: Long?,
    val status: OccurrenceState,
    val reasonCode: String?,
    val safeDetail: String?,
    val absorbedIntoOccurrenceId: String?,
    val queueReason: String?,
    val dueAt: Long?,
    val startedAt: Long?,
    val finishedAt: Long?,
    val late: Boolean,
    val catchUp: Boolean,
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
