/*
 * The stored registration of one project schedule: display names and location, revision and rules
 * digest, timezone, rules and notification policy as JSON text, catch-up and overlap settings,
 * control and health state, the next planned time, and sync timestamps.
 */
package com.quameren.desktop.automation2

data class AutomationRegistration(
    val projectId: String,
    val scheduleId: String,
    val workflowId: String,
    val projectName: String,
    val workflowName: String,
    val scheduleName: String,
    val projectLocation: String,
    val scheduleRevision: Long,
    val rulesDigest: String,
    val timezoneId: String,
    val rulesJson: String,
    val catchUpEnabled: Long,
    val catchUpMaxAgeSeconds: Long,
    val overlapPolicy: String,
    val notificationPolicyJson: String,
    val controlState: String,
    val healthState: String,
    val healthReasonCode: String?,
    val nextPlannedAt: Long?,
    val operationId: String,
    val synchronizedAt: Long,
    val refreshedAt: Long,
)
