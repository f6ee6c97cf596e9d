/*
 * A ScheduleRule subtype that holds a local time string; its serial name DAILY identifies it
 * during polymorphic serialization.
 */
package com.quameren.desktop.automation.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("DAILY")
data class DailyScheduleRule(
    override val id: String,
    val localTime: String,
) : ScheduleRule()
