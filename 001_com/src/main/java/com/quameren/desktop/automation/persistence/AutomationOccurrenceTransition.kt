/*
 * Value object for one occurrence state change: target is the only required field, and every other
 * field defaults to null or false, so callers pass only the values a given transition carries.
 */
package com.quameren.desktop.automation.persistence

data class AutomationOccurrenceTransition(
    val target: AutomationOccurrenceTarget,
    val reasonCode: String? = null,
    val safeDetail: String? = null,
    val absorbedIntoOccurrenceId: String? = null,
    val queueReason: String? = null,
    val dueAt: Long? = null,
    val startedAt: Long? = null,
    val finishedAt: Long? = null,
    val late: Boolean? = null,
    val catchUp: Boolean? = null,
    val startAttemptCount: Long? = null,
    val nextStartAttemptAt: Long? = null,
    val runRequestId: String? = null,
    val runId: String? = null,
    val runRelativePath: String? = null,
    val workflowRevision: String? = null,
    val runSpecHash: String? = null,
    val triggerContextJson: String? = null,
    val delayMs: Long? = null,
    val resetStartMetadata: Boolean = false
)
