/*
 * Expands a workflow schedule definition's rules into concrete instants in the definition's time
 * zone, either as the next N occurrences after a point or as cursor-paged slices of an inclusive
 * range. Both public entry points validate the definition and then pass a start, an end and a
 * limit to collectOccurrences. That method walks calendar days in order, asks each rule for its
 * local date-times on each day, resolves them with resolveLocal, and merges rules that land on the
 * same instant into one bucket. A TreeMap keyed by instant keeps results sorted and free of
 * duplicates. Page cursors carry the definition fingerprint, the range end and the last emitted
 * instant, signed with Digests.sign, so a token only resumes the schedule and range it came from.
 */
package com.quameren.desktop.automation.schedule

import com.quameren.desktop.automation.model.DailyScheduleRule
import com.quameren.desktop.automation.model.Digests
import com.quameren.desktop.automation.model.IntervalScheduleRule
import com.quameren.desktop.automation.model.MonthlyScheduleRule
import com.quameren.desktop.automation.model.OnceScheduleRule
import com.quameren.desktop.automation.model.ScheduleIntervalUnit
import com.quameren.desktop.automation.model.ScheduleRule
import com.quameren.desktop.automation.model.WeeklyScheduleRule
import com.quameren.desktop.automation.model.WorkflowScheduleDefinition
import java.nio.charset.StandardCharsets
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.util.Base64
import java.util.TreeMap

/**
 * The only state is the validator, so one instance can serve any number of definitions.
 */
class RecurrenceCalculator(
    private val validator: ScheduleRuleValidator = ScheduleRuleValidator(),
) {
    /** Returns up to [count] occurrences after [after], one entry per distinct instant. */
    fun nextOccurrences(
        definition: WorkflowScheduleDefinition,
        after: Instant,
        count: Int,
    ): List<PlannedOccurrence> {
        require(count in 1..500) { "count must be between 1 and 500" }
        // An invalid definition throws ScheduleValidationException before any time zone parsing or
        // expansion happens.
        validate(definition)
        val zone = ZoneId.of(definition.timezoneId)
        val currentDate = after.atZone(zone).toLocalDate()
        // The latest Once rule date stretches the search window, so a one-off rule far in the
        // future is still reached.
        val configuredEnd = definition.rules.rules
            .filterIsInstance<OnceScheduleRule>()
            .map { LocalDate.parse(it.localDate) }
            .maxOrNull()
        // The window is count + 2 years, capped at 100: count 10 searches 12 years and count 500
        // searches 100.
        val defaultSearchEnd = currentDate.plusYears((count + 2L).coerceAtMost(100))
        val searchEndDate = maxOf(defaultSearchEnd, configuredEnd ?: defaultSearchEnd)
        // End is midnight after the last search day, so that whole day is covered;
        // collectOccurrences treats end as inclusive.
        val end = searchEndDate.plusDays(1).atStartOfDay(zone).toInstant()
        // Adding one millisecond makes the search exclusive of after, because collectOccurrences
        // only drops instants earlier than start.
        return collectOccurrences(definition, after.plusMillis(1), end, count).take(count)
    }

    fun occurrencePage(
        definition: WorkflowScheduleDefinition,
        inclusiveStart: Instant,
        inclusiveEnd: Instant,
        pageToken: String? = null,
        pageSize: Int = 500,
    ): RecurrencePage {
        require(pageSize in 1..500) { "pageSize must be between 1 and 500" }
        require(!inclusiveEnd.isBefore(inclusiveStart)) { "inclusiveEnd must not precede inclusiveStart" }
        validate(definition)
        val zone = ZoneId.of(definition.timezoneId)
        // Only zone-local calendar years are compared, so a span whose years differ by exactly 100
        // passes and one that differs by 101 fails.
        require(inclusiveEnd.atZone(zone).year - inclusiveStart.atZone(zone).year <= 100) {
            "Recurrence ranges are limited to 100 years."
        }
        val scope = Digests.fingerprint(definition)
        // A token resumes one millisecond after the last instant of the previous page;
        // decodeCursor rejects tokens minted for another fingerprint or another inclusiveEnd.
        val start = pageToken
            ?.let { decodeCursor(it, scope, inclusiveEnd).plusMillis(1) }
            ?: inclusiveStart
        if (start.isAfter(inclusiveEnd)) return RecurrencePage(emptyList(), null)
        // One extra occurrence is requested only to learn whether another page exists; it is
        // dropped, and the next token points after the last kept instant.
        val collected = collectOccurrences(definition, start, inclusiveEnd, pageSize + 1)
        val page = collected.take(pageSize)
        val nextToken = if (collected.size > pageSize) {
            encodeCursor(scope, inclusiveEnd, page.last().plannedAt)
        } else {
            null
        }
        return RecurrencePage(page, nextToken)
    }

    private fun validate(definition: WorkflowScheduleDefinition) {
        val result = validator.validate(definition)
        if (!result.isValid) throw ScheduleValidationException(result)
    }

    private fun collectOccurrences(
        definition: WorkflowScheduleDefinition,
        start: Instant,
        end: Instant,
        limit: Int,
    ): List<PlannedOccurrence> {
        val normalized = Digests.normalize(definition)
        val zone = ZoneId.of(normalized.timezoneId)
        val sources = TreeMap<Instant, OccurrenceBucket>()
        val firstDate = start.atZone(zone).toLocalDate()
        // Expansion starts a day early when the previous day has a DST gap at or after start, so
        // that day's local times are still resolved and may produce instants at or after start.
        val previousDate = firstDate.gapDateBefore(start, zone) ?: firstDate
        var date = previousDate
        val lastDate = end.atZone(zone).toLocalDate()
        while (!date.isAfter(lastDate)) {
            normalized.rules.rules.forEach { rule ->
                val currentTime = if (date == firstDate) start.localDateTimeAt(zone) else null
                for (localDateTime in rule.occurrencesOn(date, currentTime)) {
                    val resolved = resolveLocal(localDateTime, zone)
                    val instant = resolved.resolvedInstant
                    if (instant < start) continue
                    // Break assumes a rule yields ascending times for a day. Once limit instants
                    // are held, anything later than the current largest can no longer enter the
                    // first limit, but earlier instants from other rules still can.
                    if (instant > end || (sources.size >= limit && instant > sources.lastKey())) break
                    sources.getOrPut(instant) { OccurrenceBucket() }.add(rule.id, resolved)
                }
            }
            // Days are expanded in chronological order; expansion stops once
            // the requested number of instants has been collected.
            if (sources.size >= limit) break
            date = date.plusDays(1)
        }
        // The map can grow past limit when earlier instants arrive after it filled, so it is
        // trimmed again here.
        return sources.entries.take(limit).map { (instant, bucket) -> bucket.toResult(instant) }
    }

    private fun ScheduleRule.occurrencesOn(
        date: LocalDate,
        currentTime: LocalDateTime?,
    ): Sequence<LocalDateTime> = when (this) {
        is OnceScheduleRule -> if (date == LocalDate.parse(localDate)) {
            sequenceOf(LocalDateTime.of(date, LocalTime.parse(localTime)))
        } else {
            emptySequence()
        }
        is DailyScheduleRule -> sequenceOf(LocalDateTime.of(date, LocalTime.parse(localTime)))
        is WeeklyScheduleRule -> if (isoDayOfWeek(date.dayOfWeek) in daysOfWeek) {
            sequenceOf(LocalDateTime.of(date, LocalTime.parse(localTime)))
        } else {
            emptySequence()
        }
        is MonthlyScheduleRule -> {
            // lastDay follows month length, for example 28 or 29 in February; a dayOfMonth larger
            // than the month's length yields nothing that month.
            val target = if (lastDay) date.lengthOfMonth() else dayOfMonth
            if (target != date.dayOfMonth) emptySequence() else sequenceOf(LocalDateTime.of(date, LocalTime.parse(localTime)))
        }
        is IntervalScheduleRule -> intervalOccurrencesOn(date, currentTime)
    }

    private fun IntervalScheduleRule.intervalOccurrencesOn(
        date: LocalDate,
        currentTime: LocalDateTime?,
    ): Sequence<LocalDateTime> {
        if (!daysOfWeek.isNullOrEmpty() && isoDayOfWeek(date.dayOfWeek) !in daysOfWeek) return emptySequence()
        // The step is in seconds: every = 15 with MINUTES gives 900.
        val stepSeconds = when (unit) {
            ScheduleIntervalUnit.SECONDS -> every
            ScheduleIntervalUnit.MINUTES -> every * 60
            ScheduleIntervalUnit.HOURS -> every * 3_600
        }
        val anchor = LocalDateTime.of(date, LocalTime.parse(anchorLocalTime))
        val windowFrom = windowStart?.let(LocalTime::parse) ?: LocalTime.MIN
        val windowFromDateTime = LocalDateTime.of(date, windowFrom)
        // windowEnd is exclusive; without one, the day runs up to the next midnight.
        val windowToExclusive = windowEnd?.let { LocalDateTime.of(date, LocalTime.parse(it)) } ?: date.plusDays(1).atStartOfDay()
        val observationStart = currentTime?.let { maxOf(windowFromDateTime, it) } ?: windowFromDateTime
        val deltaSeconds = Duration.between(anchor, observationStart).seconds
        // Ceiling division rounds up to the first step at or after observationStart. With anchor
        // 09:00, step 900 and observation 09:07, delta 420 gives (420 + 899) / 900 = 1, so the
        // candidate is 09:15. An observation before the anchor starts at the anchor itself.
        val stepsBeforeStart = if (deltaSeconds <= 0) 0L else (deltaSeconds + stepSeconds - 1) / stepSeconds
        val candidate = anchor.plusSeconds(stepsBeforeStart * stepSeconds)
        return sequence {
            var current = candidate
            while (current.isBefore(windowToExclusive)) {
                if (!current.isBefore(windowFromDateTime)) yield(current)
                current = current.plusSeconds(stepSeconds.toLong())
            }
        }
    }

    /**
     * Gathers every rule and requested local time that resolved to one instant.
     */
    private class OccurrenceBucket {
        private val ruleIds = linkedSetOf<String>()
        private val requestedLocalDateTimes = linkedSetOf<String>()
        private var precision = DstOverlapPolicy.EXACT

        fun add(ruleId: String, resolved: ResolvedLocalDateTime) {
            ruleIds += ruleId
            requestedLocalDateTimes += resolved.requested.toString()
            // Keeps the resolution with the highest ordinal among all merged entries.
            if (resolved.resolution.ordinal > precision.ordinal) precision = resolved.resolution
        }

        /**
         * Sorting makes the output independent of the order in which rules were iterated.
         */
        fun toResult(instant: Instant): PlannedOccurrence = PlannedOccurrence(
            plannedAt = instant,
            ruleIds = ruleIds.sorted(),
            requestedLocalDateTimes = requestedLocalDateTimes.sorted(),
            resolution = precision,
        )
    }

    private fun encodeCursor(scope: String, end: Instant, lastInstant: Instant): String {
        // Payload layout is scope|endMillis|lastMillis, and the signature is appended as a fourth
        // field.
        val payload = listOf(scope, end.toEpochMilli().toString(), lastInstant.toEpochMilli().toString()).joinToString("|")
        val signature = Digests.sign(payload)
        return Base64.getUrlEncoder().withoutPadding().encodeToString("$payload|$signature".toByteArray(StandardCharsets.UTF_8))
    }

    private fun decodeCursor(token: String, scope: String, end: Instant): Instant {
        val decoded = try {
            String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            throw ScheduleArgumentException("The recurrence cursor is malformed.")
        }
        val parts = decoded.split('|')
        // Anything other than exactly four pipe-separated fields is treated as malformed.
        if (parts.size != 4) throw ScheduleArgumentException("The recurrence cursor is malformed.")
        val payload = parts.take(3).joinToString("|")
        // The signature is recomputed over the first three fields, so an edited fingerprint, end
        // or last instant is rejected.
        if (parts[0] != scope ||
            parts[1].toLongOrNull() != end.toEpochMilli() ||
            parts[3] != Digests.sign(payload)
        ) {
            throw ScheduleArgumentException("The recurrence cursor does not match this schedule or range.")
        }
        return Instant.ofEpochMilli(
            parts[2].toLongOrNull() ?: throw ScheduleArgumentException("The recurrence cursor is malformed."),
        )
    }

    private fun Instant.localDateTimeAt(zone: ZoneId): LocalDateTime {
        val localDateTime = atZone(zone).toLocalDateTime()
        // previousTransition of this + 1 ms combined with gap.instant >= this matches only a gap
        // transition at this instant, at millisecond precision.
        val gap = zone.rules.previousTransition(plusMillis(1))
        // Exactly at a spring-forward from 02:00 to 03:00, the zone shows 03:00; the pre-gap 02:00
        // is returned instead, so interval steps inside the skipped hour are not cut off as lying
        // before start.
        return if (gap != null && gap.isGap && gap.instant >= this && gap.dateTimeBefore.toLocalDate() == localDateTime.toLocalDate()) {
            minOf(localDateTime, gap.dateTimeBefore)
        } else {
            localDateTime
        }
    }

    private fun LocalDate.gapDateBefore(start: Instant, zone: ZoneId): LocalDate? {
        val previous = minusDays(1)
        // Searching from one millisecond before the previous day's start finds a transition that
        // begins exactly at that midnight.
        val gap = zone.rules.nextTransition(previous.atStartOfDay(zone).toInstant().minusMillis(1))
        // The previous day is returned only for a gap whose pre-transition local date is that day
        // and whose instant is not before start.
        return previous.takeIf { gap != null && gap.isGap && gap.dateTimeBefore.toLocalDate() == it && gap.instant >= start }
    }

    companion object
}
