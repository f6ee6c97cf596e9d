/*
 * Pairs a planned occurrence with the state to apply, a catch-up flag and an optional instant it
 * was absorbed into.
 */
package com.quameren.desktop.automation.runtime

import com.quameren.desktop.automation.persistence.OccurrenceState
import com.quameren.desktop.automation.schedule.PlannedOccurrence
import java.time.Instant

data class PlannedOccurrenceAction(
    val occurrence: PlannedOccurrence,
    val action: OccurrenceState,
    val catchUp: Boolean = false,
    val absorbedIntoPlannedAt: Instant? = null,
)
