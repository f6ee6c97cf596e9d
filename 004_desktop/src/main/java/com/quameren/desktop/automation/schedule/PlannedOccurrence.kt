/*
 * Pairs one planned instant with its rules, requested local times and DST overlap policy.
 */
package com.quameren.desktop.automation.schedule

import java.time.Instant

data class PlannedOccurrence(
    val plannedAt: Instant,
    val ruleIds: List<String>,
    val requestedLocalDateTimes: List<String>,
    val resolution: DstOverlapPolicy
)
