/*
 * Decides how every occurrence from firstDueAt up to now should be recorded. Occurrences older
 * than the catch-up window come back first, one page of up to 500 per call, and
 * historyBacklogRemaining tells the caller to plan again. Once no history remains, all due
 * occurrences are gathered and marked PAUSED, MISSED or DUE, or coalesced into the newest one.
 */
package com.quameren.desktop.automation.runtime

import com.quameren.desktop.automation.model.WorkflowScheduleDefinition
import com.quameren.desktop.automation.persistence.AutomationOccurrenceTarget.COALESCED
import com.quameren.desktop.automation.persistence.AutomationOccurrenceTarget.DUE
import com.quameren.desktop.automation.persistence.AutomationOccurrenceTarget.MISSED
import com.quameren.desktop.automation.persistence.AutomationOccurrenceTarget.PAUSED
import com.quameren.desktop.automation.recurrence.RecurrenceCalculator
import com.quameren.desktop.automation.recurrence.RecurrenceOccurrence
import java.time.Instant

class ScheduleDuePlanner(private val calculator: RecurrenceCalculator = RecurrenceCalculator()) {
    fun planDue(
        definition: WorkflowScheduleDefinition,
        firstDueAt: Instant,
        now: Instant,
        paused: Boolean,
        catchUpRequested: Boolean,
    ): ScheduleDuePlan {
        // A firstDueAt later than now throws IllegalArgumentException, so callers plan only once
        // something is due.
        require(!firstDueAt.isAfter(now)) { "firstDueAt must be due" }
        // Example: catchUpMaxAgeSeconds 3600 with now at 12:00 puts the floor at 11:00.
        val initialFloor = now.minusSeconds(definition.catchUpMaxAgeSeconds)
        if (firstDueAt.isBefore(initialFloor)) {
            // Occurrences older than the catch-up window are settled one page at a time before anything is run.
            val batch = calculator.batch(definition, firstDueAt, initialFloor.minusMillis(1), pageSize = 500)
            if (batch.occurrences.isNotEmpty()) {
                // The occurrence after this page decides nextPlannedAt; if it still falls before
                // the floor, another history page remains.
                val next = calculator.occurrencesAfter(definition, batch.occurrences.last().at, 1).firstOrNull()
                return ScheduleDuePlan(
                    actions = batch.occurrences.map {
                        // Old history is never run; pausing only changes how it is labelled.
                        PlannedOccurrenceAction(it, if (paused) PAUSED else MISSED)
                    },
                    nextPlannedAt = next?.at,
                    historyBacklogRemaining = batch.nextCursor != null || (next != null && next.at.isBefore(initialFloor)),
                )
            }
        }
        val occurrences = mutableListOf<RecurrenceOccurrence>()
        var cursor: String? = null
        do {
            // Follows nextCursor until the calculator reports no further page, so every due
            // occurrence is collected in one list.
            val batch = calculator.batch(definition, firstDueAt, now, cursor, 500)
            occurrences += batch.occurrences
            cursor = batch.nextCursor
        } while (cursor != null)
        // With nothing due, only the next occurrence after now is reported.
        if (occurrences.isEmpty()) return ScheduleDuePlan(emptyList(), calculator.occurrencesAfter(definition, now, 1).firstOrNull()?.at, false)
        val next = calculator.occurrencesAfter(definition, occurrences.last().at, 1).firstOrNull()
        // Pausing takes precedence over any catch-up handling.
        if (paused) return ScheduleDuePlan(occurrences.map { PlannedOccurrenceAction(it, PAUSED) }, next?.at, false)
        // Catch-up was requested but the schedule disables it, so nothing is run.
        if (catchUpRequested && !definition.catchUpEnabled) return ScheduleDuePlan(occurrences.map { PlannedOccurrenceAction(it, MISSED) }, next?.at, false)
        if (!catchUpRequested) return ScheduleDuePlan(occurrences.map { PlannedOccurrenceAction(it, DUE) }, next?.at, false)
        // Example: occurrences at 09:00, 10:00 and 11:00 give two COALESCED actions absorbed into
        // 11:00 and one DUE action at 11:00; a single occurrence yields just the DUE action.
        val executable = occurrences.last()
        return ScheduleDuePlan(
            occurrences.dropLast(1).map {
                PlannedOccurrenceAction(it, COALESCED, catchUp = true, absorbedIntoPlannedAt = executable.at)
            } + PlannedOccurrenceAction(executable, DUE, catchUp = true),
            next?.at,
        )
    }
}
