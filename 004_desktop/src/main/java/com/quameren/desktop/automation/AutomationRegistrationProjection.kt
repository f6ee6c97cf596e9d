package com.quameren.desktop.automation

/**
 * One Automation registration: its identity, display names, schedule rules and policies, and
 * its current control and health state.
 */
internal data class AutomationRegistrationProjection(
    val operationId: String,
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
    val catchUpEnabled: Boolean,
    val catchUpMaxAgeSeconds: Long,
    val overlapPolicy: String,
    val notificationPolicyJson: String,
    val controlState: String,
    val healthState: String,
    val healthReasonCode: String?,
    val nextPlannedAt: Long?,
)
