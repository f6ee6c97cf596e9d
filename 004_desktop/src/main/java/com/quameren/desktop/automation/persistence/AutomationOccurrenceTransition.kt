/*
 * Carries a requested move of an occurrence to a target OccurrenceState, along with optional
 * values to record with it. Every field except target and resetStartMetadata defaults to null, so
 * any value the caller leaves out stays null.
 */
package com.quameren.desktop.automation.persistence

/**
 * resetStartMetadata is a plain Boolean that defaults to false. Data-class equality compares all
 * twenty fields, so two transitions are equal only when every value matches.
 */
public data class AutomationOccurrenceTransition(
    public val target: OccurrenceState,
    public val reasonCode: String? = null,
    public val safeDetail: String? = null,
    public val absorbedIntoOccurrenceId: String? = null,
    public val queueReason: String? = null,
    public val dueAt: Long? = null,
    public val startedAt: Long? = null,
    public val finishedAt: Long? = null,
    public val late: Boolean? = null,
    public val catchUp: Boolean? = null,
    public val startAttemptCount: Long? = null,
    public val nextStartAttemptAt: Long? = null,
    public val runRequestId: String? = null,
    public val runId: String? = null,
    public val runRelativePath: String? = null,
    public val workflowRevision: String? = null,
    public val runSpecHash: String? = null,
    public val triggerContextJson: String? = null,
    public val delayMs: Long? = null,
    public val resetStartMetadata: Boolean = false,
)
