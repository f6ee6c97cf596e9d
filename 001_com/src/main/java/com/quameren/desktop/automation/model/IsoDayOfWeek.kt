/*
 * Serializable weekdays in ISO order, Monday first and Sunday last.
 */
package com.quameren.desktop.automation.model

import kotlinx.serialization.Serializable

@Serializable
enum class IsoDayOfWeek {
    MONDAY,
    TUESDAY,
    WEDNESDAY,
    THURSDAY,
    FRIDAY,
    SATURDAY,
    SUNDAY
}
