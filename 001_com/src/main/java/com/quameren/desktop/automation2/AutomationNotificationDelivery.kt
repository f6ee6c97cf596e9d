/*
 * Tracks, per notification key, a project schedule's last delivery time and its count of
 * suppressed repeats.
 */
package com.quameren.desktop.automation2

data class AutomationNotificationDelivery(
    val notificationKey: String,
    val projectId: String,
    val scheduleId: String,
    val reasonCode: String,
    val lastDeliveredAt: Long,
    val suppressedCount: Long,
    val updatedAt: Long,
)
