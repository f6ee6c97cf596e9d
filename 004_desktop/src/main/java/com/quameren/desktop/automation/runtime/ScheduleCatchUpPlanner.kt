/*
 * Decides what happens to each occurrence of a workflow schedule that fell due between firstDueAt
 * and now, and returns those actions with the next planned time and a flag. Occurrences older than
 * the schedule's catch-up age are handled first, one page per call, and the flag tells the caller
 * that stale ones remain. Otherwise every occurrence up to now is gathered across pages and
 * labelled by the paused and catch-up settings.
 */
package com.quameren.desktop.automation.runtime

import com.quameren.desktop.automation.model.WorkflowScheduleDefinition
import com.quameren.desktop.automation.persistence.OccurrenceState
import com.quameren.desktop.automation.schedule.PlannedOccurrence
import com.quameren.desktop.automation.schedule.RecurrenceCalculator
import java.time.Instant

class ScheduleCatchUpPlanner(
    private val runClient: RecurrenceCalculator = RecurrenceCalculator(),
) {
    fun planRuns(
        schedule: WorkflowScheduleDefinition,
        firstDueAt: Instant,
        now: Instant,
        paused: Boolean,
        catchUp: Boolean,
    ): ScheduleDuePlan {
        // firstDueAt equal to now passes; a later value throws IllegalArgumentException.
        require(!firstDueAt.isAfter(now)) { "firstDueAt must be due" }
        val cutoff = now.minusSeconds(schedule.catchUpMaxAgeSeconds)
        // Occurrences older than the catch-up age are marked paused or missed instead of being run.
        if (firstDueAt.isBefore(cutoff)) {
            // Ending one millisecond before cutoff leaves an occurrence exactly at cutoff to the
            // normal path: with now 12:00 and an age of 3600 seconds, 11:00 is not stale.
            val page = runClient.occurrencePage(schedule, firstDueAt, cutoff.minusMillis(1), null, 500)
            if (page.occurrences.isNotEmpty()) {
                val next = runClient.nextOccurrences(schedule, page.occurrences.last().plannedAt, 1).firstOrNull()
                val actions =
                    page.occurrences.map {
                        PlannedOccurrenceAction(
                            it,
                            if (paused) {
                                OccurrenceState.PAUSED
                            } else {
                                OccurrenceState.MISSED
                            },
                            false,
                            null,
                        )
                    }
                // The flag is true when another stale page exists or the next occurrence still
                // precedes cutoff. An empty page falls through to the full scan.
                return ScheduleDuePlan(
                    actions,
                    next?.plannedAt,
                    page.nextPageToken != null || (next?.plannedAt?.isBefore(cutoff) == true),
                )
            }
        }
        val candidates = mutableListOf<PlannedOccurrence>()
        var pageToken: String? = null
        // Collects every page up to now in memory before deciding.
        do {
            val page = runClient.occurrencePage(schedule, firstDueAt, now, pageToken, 500)
            candidates += page.occurrences
            pageToken = page.nextPageToken
        } while (pageToken != null)
        if (candidates.isEmpty()) {
            // With nothing due, the next time is computed from now.
            return ScheduleDuePlan(
                emptyList(),
                runClient.nextOccurrences(schedule, now, 1).firstOrNull()?.plannedAt,
                false,
            )
        }
        val nextOccurrence = runClient.nextOccurrences(schedule, candidates.last().plannedAt, 1).firstOrNull()?.plannedAt
        // Paused outranks catch-up, and a catch-up request on a schedule with catch-up disabled
        // marks everything missed.
        return when {
            paused ->
                ScheduleDuePlan(
                    candidates.map { PlannedOccurrenceAction(it, OccurrenceState.PAUSED, false, null) },
                    nextOccurrence,
                    false,
                )
            catchUp && !schedule.catchUpEnabled ->
                ScheduleDuePlan(
                    candidates.map { PlannedOccurrenceAction(it, OccurrenceState.MISSED, false, null) },
                    nextOccurrence,
                    false,
                )
            !catchUp ->
                ScheduleDuePlan(
                    candidates.map { PlannedOccurrenceAction(it, OccurrenceState.DUE, false, null) },
                    nextOccurrence,
                    false,
                )
            else -> {
                // Given 9:00, 10:00 and 11:00, both earlier ones become COALESCED into 11:00,
                // which alone is DUE.
                val latest = candidates.last()
                ScheduleDuePlan(
                    candidates.dropLast(1).map {
                        PlannedOccurrenceAction(it, OccurrenceState.COALESCED, true, latest.plannedAt)
                    } + PlannedOccurrenceAction(latest, OccurrenceState.DUE, true, null),
                    nextOccurrence,
                    false,
                )
            }
        }
    }
}
