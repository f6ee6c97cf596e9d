/*
 * Holds one previewed run time with its display text, matching rules and DST flag.
 */
package com.quameren.desktop.automation

data class ScheduleOccurrencePreview(
    val plannedAt: Long,
    val localized: String,
    val ruleIds: List<String>,
    val adjustedForDst: Boolean
)
