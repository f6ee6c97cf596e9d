/*
 * Pairs a recurrence occurrence with the target it is recorded under, plus optional catch-up
 * linkage to the occurrence that absorbs it.
 */
package com.quameren.desktop.automation.runtime

import com.quameren.desktop.automation.persistence.AutomationOccurrenceTarget
import com.quameren.desktop.automation.recurrence.RecurrenceOccurrence
import java.time.Instant

data class PlannedOccurrenceAction(
    val occurrence: RecurrenceOccurrence,
    val action: AutomationOccurrenceTarget,
    val catchUp: Boolean = false,
    val absorbedIntoPlannedAt: Instant? = null,
)
