package com.quameren.workerplugin.sdk

/**
 * Optional metadata about the trigger that started an execution.
 *
 * [plannedAtEpochMs] is the logical occurrence time, not the physical dispatch
 * time.
 */
public data class TriggerExecutionContext @JvmOverloads constructor(
    val schemaVersion: Int = 1,
    val triggerType: String,
    val scheduleId: String? = null,
    val occurrenceId: String? = null,
    val plannedAtEpochMs: Long? = null,
    val windowStartEpochMs: Long? = null,
    val windowEndEpochMs: Long? = null,
    val previousPlannedAtEpochMs: Long? = null,
    val previousSuccessfulPlannedAtEpochMs: Long? = null,
    val timezoneId: String? = null,
    val ruleIds: List<String> = emptyList(),
    val catchUp: Boolean = false,
    val coalescedCount: Int = 0,
    val actualStartAtEpochMs: Long? = null,
)
