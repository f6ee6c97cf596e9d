package com.quameren.desktop.automation.schedule

import com.quameren.desktop.automation.model.DailyScheduleRule
import com.quameren.desktop.automation.model.IntervalScheduleRule
import com.quameren.desktop.automation.model.MonthlyScheduleRule
import com.quameren.desktop.automation.model.ScheduleIntervalUnit
import com.quameren.desktop.automation.model.ScheduleRule
import com.quameren.desktop.automation.model.ScheduleRulesDocument
import com.quameren.desktop.automation.model.WorkflowScheduleDefinition
import java.time.Instant
import java.time.ZonedDateTime
import java.time.ZoneId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class RecurrenceCalculatorTest {
    private val calculator = RecurrenceCalculator()
    private val berlin = ZoneId.of("Europe/Berlin")

    private fun definition(vararg rules: ScheduleRule, zone: String = "Europe/Berlin") =
        WorkflowScheduleDefinition(zone, ScheduleRulesDocument(rules = rules.toList()))

    private fun berlin(text: String): Instant = ZonedDateTime.of(java.time.LocalDateTime.parse(text), berlin).toInstant()

    @Test
    fun `a daily rule keeps its local time across the spring and autumn DST changes`() {
        val daily = definition(DailyScheduleRule("daily", "02:30"))

        val spring = calculator.nextOccurrences(daily, berlin("2026-03-27T12:00"), 3)

        assertEquals(
            listOf(
                Instant.parse("2026-03-28T01:30:00Z"), // 02:30 CET
                Instant.parse("2026-03-29T01:00:00Z"), // 02:30 does not exist: moved to 03:00 CEST
                Instant.parse("2026-03-30T00:30:00Z"), // 02:30 CEST
            ),
            spring.map { it.plannedAt },
        )
        assertEquals(
            listOf(DstOverlapPolicy.EXACT, DstOverlapPolicy.SPRING_GAP_ADJUSTED, DstOverlapPolicy.EXACT),
            spring.map { it.resolution },
        )
        assertEquals(listOf("daily"), spring[1].ruleIds)
        assertEquals(listOf("2026-03-29T02:30"), spring[1].requestedLocalDateTimes)

        // 02:30 happens twice on 25 October: the first (summer time) one is taken, once.
        val autumn = calculator.nextOccurrences(daily, berlin("2026-10-24T12:00"), 3)
        assertEquals(
            listOf(
                Instant.parse("2026-10-25T00:30:00Z"), // 02:30 CEST
                Instant.parse("2026-10-26T01:30:00Z"), // 02:30 CET
                Instant.parse("2026-10-27T01:30:00Z"),
            ),
            autumn.map { it.plannedAt },
        )
        assertEquals(DstOverlapPolicy.FALL_OVERLAP_FIRST, autumn.first().resolution)
        assertEquals(DstOverlapPolicy.EXACT, autumn[1].resolution)
    }

    @Test
    fun `rules landing on the same instant merge into one occurrence and after is exclusive`() {
        val twoRules =
            definition(
                DailyScheduleRule("b-daily", "09:00"),
                IntervalScheduleRule("a-interval", 3, ScheduleIntervalUnit.HOURS, "00:00"),
            )

        val next = calculator.nextOccurrences(twoRules, berlin("2026-05-04T06:00"), 3)

        assertEquals(listOf(berlin("2026-05-04T09:00"), berlin("2026-05-04T12:00"), berlin("2026-05-04T15:00")), next.map { it.plannedAt })
        assertEquals(listOf("a-interval", "b-daily"), next.first().ruleIds)
    }

    @Test
    fun `a fixed month day skips months that are too short`() {
        val monthly = definition(MonthlyScheduleRule("m", dayOfMonth = 31, localTime = "08:00"))

        val next = calculator.nextOccurrences(monthly, berlin("2026-01-31T09:00"), 2)

        assertEquals(listOf(berlin("2026-03-31T08:00"), berlin("2026-05-31T08:00")), next.map { it.plannedAt })
    }

    @Test
    fun `pages continue from their token and a token for another range is refused`() {
        val interval = definition(IntervalScheduleRule("i", 1, ScheduleIntervalUnit.HOURS, "00:00"))
        val start = berlin("2026-05-04T00:00")
        val end = berlin("2026-05-04T23:59")

        val first = calculator.occurrencePage(interval, start, end, pageSize = 10)
        val token = assertNotNull(first.nextPageToken)
        val second = calculator.occurrencePage(interval, start, end, token, pageSize = 20)

        assertEquals(24, (first.occurrences + second.occurrences).map { it.plannedAt }.distinct().size)
        assertNull(second.nextPageToken)
        assertFailsWith<ScheduleArgumentException> {
            calculator.occurrencePage(interval, start, end.plusSeconds(60), token, pageSize = 10)
        }
    }

    @Test
    fun `an invalid schedule is refused with every issue`() {
        val invalid =
            definition(
                DailyScheduleRule("d", "24:00"),
                IntervalScheduleRule("d", 0, ScheduleIntervalUnit.MINUTES, "09:00"),
                zone = "+02:00",
            )

        val error = assertFailsWith<ScheduleValidationException> { calculator.nextOccurrences(invalid, Instant.EPOCH, 1) }

        val codes = ScheduleRuleValidator().validate(invalid).errors.map { it.code }.toSet()
        assertEquals(setOf("duplicate_rule_id", "unknown_timezone", "invalid_local_time", "invalid_interval"), codes)
        assertTrue(error.message!!.contains("IANA timezone"))
    }
}
