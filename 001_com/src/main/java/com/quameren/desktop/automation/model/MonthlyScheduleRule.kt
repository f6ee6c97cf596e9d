/*
 * Monthly schedule rule, serialized under the name "MONTHLY"; dayOfMonth may be null, lastDay
 * defaults to false, and the time stays a string.
 */
package com.quameren.desktop.automation.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("MONTHLY")
data class MonthlyScheduleRule(
    override val id: String,
    val dayOfMonth: Int? = null,
    val lastDay: Boolean = false,
    val localTime: String,
) : ScheduleRule()
