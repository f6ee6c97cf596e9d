/*
 * Holds a serializable workflow schedule: a timezone and rule document, plus catch-up, overlap and
 * notification settings, with catch-up off by default.
 */
package com.quameren.desktop.automation.model

import kotlinx.serialization.Serializable

@Serializable
data class WorkflowScheduleDefinition(
    val timezoneId: String,
    val rules: ScheduleRulesDocument,
    val catchUpEnabled: Boolean = false,
    val catchUpMaxAgeSeconds: Long = MAX_AUTOMATIC_CATCH_UP_SECONDS,
    val overlapPolicy: ScheduleOverlapPolicy = ScheduleOverlapPolicy.QUEUE_ONE_LATEST,
    val notificationPolicy: ScheduleNotificationPolicy = ScheduleNotificationPolicy(),
) {
    companion object {
        /**
         * Works out to 86,400 seconds, which is one day, and serves as the default for
         * catchUpMaxAgeSeconds.
         */
        const val MAX_AUTOMATIC_CATCH_UP_SECONDS = 24L * 60L * 60L
    }
}
