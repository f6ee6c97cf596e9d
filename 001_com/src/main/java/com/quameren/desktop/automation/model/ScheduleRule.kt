/*
 * Serializable sealed base for schedule rules; every subclass must supply a string id.
 */
package com.quameren.desktop.automation.model

import kotlinx.serialization.Serializable

@Serializable
sealed class ScheduleRule {
    abstract val id: String
}
