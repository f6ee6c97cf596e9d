/*
 * Holds one previewed occurrence: planned time, display text, rule IDs and DST adjustment flag.
 */
package com.quameren.desktop.automation

data class ScheduleOccurrencePreview(
    val plannedAt: Long,
    val localized: String,
    val ruleIds: List<String>,
    val adjustedForDst: Boolean,
)
