/*
 * One-time schedule rule, serialized under the name "ONCE", keeping its date and time as plain
 * strings.
 */
package com.quameren.desktop.automation.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ONCE")
data class OnceScheduleRule(
    override val id: String,
    val localDate: String,
    val localTime: String,
) : ScheduleRule()
