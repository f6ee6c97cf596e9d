/*
 * Serializable record of a schedule-fired run, holding its device, schedule, occurrence, planned
 * and actual start times, time zone, rule ids and catch-up and coalescing details.
 */
package com.quameren.desktop.automation.runtime

import kotlinx.serialization.Serializable

/**
 * Properties with defaults, such as schemaVersion, triggerType and the nullable window and
 * coalescing bounds, may be missing from serialized input and then take those defaults when
 * decoded.
 */
@Serializable
data class ScheduleTriggerProvenance(
    val schemaVersion: Int = 1,
    val triggerType: String = "SCHEDULE",
    val deviceId: String,
    val scheduleId: String,
    val occurrenceId: String,
    val plannedAt: Long,
    val windowStart: Long? = null,
    val windowEnd: Long? = null,
    val previousPlannedAt: Long? = null,
    val previousSuccessfulPlannedAt: Long? = null,
    val timezoneId: String,
    val ruleIds: List<String>,
    val catchUp: Boolean,
    val coalescedCount: Int,
    val coalescedFrom: Long? = null,
    val coalescedThrough: Long? = null,
    val actualStartAt: Long,
)
