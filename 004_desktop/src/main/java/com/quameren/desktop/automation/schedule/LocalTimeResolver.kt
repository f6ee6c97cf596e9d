/*
 * Turns a wall-clock time in a zone into a concrete zoned time and records how a daylight-saving
 * overlap or gap was settled. It also maps java.time weekdays to IsoDayOfWeek by enum name.
 */
package com.quameren.desktop.automation.schedule

import com.quameren.desktop.automation.model.IsoDayOfWeek
import java.time.DayOfWeek
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime

fun resolveLocal(time: LocalDateTime, id: ZoneId): ResolvedLocalDateTime {
    // Zone rules give one valid offset for a normal time, two in an overlap and none in a gap, so
    // the list size picks the branch.
    val offsets = id.rules.getValidOffsets(time)
    return when {
        offsets.size == 1 -> {
            ResolvedLocalDateTime(
                requested = time,
                resolved = ZonedDateTime.ofLocal(time, id, offsets.single()),
                resolution = DstOverlapPolicy.EXACT
            )
        }
        // Ambiguous local time (fall back): take the earlier offset.
        offsets.size > 1 -> {
            ResolvedLocalDateTime(
                requested = time,
                resolved = ZonedDateTime.ofLocal(time, id, offsets.first()),
                resolution = DstOverlapPolicy.FALL_OVERLAP_FIRST
            )
        }
        // Local time falls into a gap (spring forward): move to the end of the transition.
        else -> {
            // In a gap, dateTimeAfter is the first valid time after the jump, e.g. 02:30 in a
            // one-hour gap starting at 02:00 resolves to 03:00 at the new offset.
            val transition = id.rules.getTransition(time)
                ?: throw IllegalArgumentException("Required value was null.")
            ResolvedLocalDateTime(
                requested = time,
                resolved = ZonedDateTime.ofLocal(transition.dateTimeAfter, id, transition.offsetAfter),
                resolution = DstOverlapPolicy.SPRING_GAP_ADJUSTED
            )
        }
    }
}

private fun toIsoDay(week: DayOfWeek): IsoDayOfWeek = IsoDayOfWeek.valueOf(week.name)

fun isoDayOfWeek(week: DayOfWeek): IsoDayOfWeek = toIsoDay(week)
