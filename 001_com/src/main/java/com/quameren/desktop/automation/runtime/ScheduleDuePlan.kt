/*
 * Planning result: actions, next occurrence time, and whether overdue history remains.
 */
package com.quameren.desktop.automation.runtime

import java.time.Instant

data class ScheduleDuePlan(
    val actions: List<PlannedOccurrenceAction>,
    val nextPlannedAt: Instant?,
    val historyBacklogRemaining: Boolean = false,
)
