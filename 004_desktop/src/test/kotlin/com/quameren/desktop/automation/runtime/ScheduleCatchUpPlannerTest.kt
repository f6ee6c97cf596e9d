package com.quameren.desktop.automation.runtime

import com.quameren.desktop.automation.model.IntervalScheduleRule
import com.quameren.desktop.automation.model.ScheduleIntervalUnit
import com.quameren.desktop.automation.model.ScheduleRulesDocument
import com.quameren.desktop.automation.model.WorkflowScheduleDefinition
import com.quameren.desktop.automation.persistence.OccurrenceState
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ScheduleCatchUpPlannerTest {
    private val planner = ScheduleCatchUpPlanner()

    private fun hourly(catchUpEnabled: Boolean) =
        WorkflowScheduleDefinition(
            "UTC",
            ScheduleRulesDocument(rules = listOf(IntervalScheduleRule("hourly", 1, ScheduleIntervalUnit.HOURS, "00:00"))),
            catchUpEnabled = catchUpEnabled,
        )

    private val nine = Instant.parse("2026-05-04T09:00:00Z")
    private val now = Instant.parse("2026-05-04T11:30:00Z")

    @Test
    fun `missed occurrences are coalesced into the latest one when catch-up is on`() {
        val plan = planner.planRuns(hourly(catchUpEnabled = true), nine, now, paused = false, catchUp = true)

        assertEquals(
            listOf(OccurrenceState.COALESCED, OccurrenceState.COALESCED, OccurrenceState.DUE),
            plan.actions.map { it.action },
        )
        val latest = Instant.parse("2026-05-04T11:00:00Z")
        assertEquals(latest, plan.actions.last().occurrence.plannedAt)
        assertEquals(listOf(latest, latest, null), plan.actions.map { it.absorbedIntoPlannedAt })
        assertTrue(plan.actions.all { it.catchUp })
        assertEquals(Instant.parse("2026-05-04T12:00:00Z"), plan.nextPlannedAt)
        assertFalse(plan.historyBacklogRemaining)
    }

    @Test
    fun `catch-up off marks them missed, pause marks them paused, and a live pass runs each`() {
        val off = planner.planRuns(hourly(catchUpEnabled = false), nine, now, paused = false, catchUp = true)
        assertEquals(List(3) { OccurrenceState.MISSED }, off.actions.map { it.action })

        val paused = planner.planRuns(hourly(catchUpEnabled = true), nine, now, paused = true, catchUp = true)
        assertEquals(List(3) { OccurrenceState.PAUSED }, paused.actions.map { it.action })

        val live = planner.planRuns(hourly(catchUpEnabled = true), nine, now, paused = false, catchUp = false)
        assertEquals(List(3) { OccurrenceState.DUE }, live.actions.map { it.action })
    }

    @Test
    fun `occurrences older than the catch-up age are settled first, one page at a time`() {
        val twoDaysAgo = now.minusSeconds(2 * 86_400)

        val plan = planner.planRuns(hourly(catchUpEnabled = true), twoDaysAgo, now, paused = false, catchUp = true)

        assertTrue(plan.actions.all { it.action == OccurrenceState.MISSED })
        assertTrue(plan.actions.all { it.occurrence.plannedAt.isBefore(now.minusSeconds(86_400)) })
        assertEquals(24, plan.actions.size)
        assertEquals(Instant.parse("2026-05-03T12:00:00Z"), plan.nextPlannedAt)
        assertFalse(plan.historyBacklogRemaining)
        assertFailsWith<IllegalArgumentException> {
            planner.planRuns(hourly(true), now.plusSeconds(60), now, paused = false, catchUp = false)
        }
    }
}
