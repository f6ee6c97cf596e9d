/*
 * Serializable time units in which a schedule interval can be expressed.
 */
package com.quameren.desktop.automation.model

import kotlinx.serialization.Serializable

@Serializable
enum class ScheduleIntervalUnit {
    SECONDS,
    MINUTES,
    HOURS,
}
