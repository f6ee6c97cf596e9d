/*
 * Weekly rule with ISO weekdays and a local time held as a string, serialized under the name
 * WEEKLY.
 */
package com.quameren.desktop.automation.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("WEEKLY")
data class WeeklyScheduleRule(
    override val id: String,
    val daysOfWeek: List<IsoDayOfWeek>,
    val localTime: String,
) : ScheduleRule()
