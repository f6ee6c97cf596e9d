/*
 * Describes an occurrence to be created, with defaults that fit a plain scheduled run.
 */
package com.quameren.desktop.automation.persistence

/**
 * Only id, scheduleId, workflowId, workflowName, plannedAt and ruleIds have no default. dueAt
 * defaults to plannedAt, so plannedAt = 1000 gives dueAt = 1000 unless it is set; status defaults
 * to DUE and source to "SCHEDULE".
 */
data class NewAutomationOccurrence(
    val id: String,
    val scheduleId: String,
    val workflowId: String,
    val workflowName: String,
    val plannedAt: Long,
    val windowStart: Long? = null,
    val windowEnd: Long? = null,
    val ruleIds: List<String>,
    val previousPlannedAt: Long? = null,
    val previousSuccessfulPlannedAt: Long? = null,
    val absorbedIntoOccurrenceId: String? = null,
    val status: OccurrenceState = OccurrenceState.DUE,
    val reasonCode: String? = null,
    val safeDetail: String? = null,
    val dueAt: Long? = plannedAt,
    val catchUp: Boolean = false,
    val source: String = "SCHEDULE",
)
