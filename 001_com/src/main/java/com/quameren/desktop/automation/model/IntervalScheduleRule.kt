/*
 * Serializable repeat rule: every count of units from a local anchor time, optionally narrowed by
 * weekdays and a window, with times kept as strings.
 */
package com.quameren.desktop.automation.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("INTERVAL")
data class IntervalScheduleRule(
    override val id: String,
    val every: Int,
    val unit: ScheduleIntervalUnit,
    val anchorLocalTime: String,
    val daysOfWeek: List<IsoDayOfWeek>? = null,
    val windowStart: String? = null,
    val windowEnd: String? = null
) : ScheduleRule()
