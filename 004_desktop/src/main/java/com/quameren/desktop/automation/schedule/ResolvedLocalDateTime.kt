/*
 * Pairs a requested local time with its zone-resolved value and DST policy, exposing only the
 * resolved instant.
 */
package com.quameren.desktop.automation.schedule

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZonedDateTime

data class ResolvedLocalDateTime(
    val requested: LocalDateTime,
    private val resolved: ZonedDateTime,
    val resolution: DstOverlapPolicy
) {
    val resolvedInstant: Instant get() = resolved.toInstant()
}
