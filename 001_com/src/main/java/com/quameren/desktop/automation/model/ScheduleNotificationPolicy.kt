/*
 * Four serializable flags choose which schedule outcomes notify; each defaults to true, so fields
 * missing from input turn notifying on.
 */
package com.quameren.desktop.automation.model

import kotlinx.serialization.Serializable

@Serializable
data class ScheduleNotificationPolicy(
    val notifyOnFailure: Boolean = true,
    val notifyOnPartialSuccess: Boolean = true,
    val notifyOnBlocked: Boolean = true,
    val notifyOnMissed: Boolean = true,
)
