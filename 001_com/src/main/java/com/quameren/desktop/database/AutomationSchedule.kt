/*
 * Holds one automation schedule record as immutable values: the workflow it runs (with a copy of
 * its name), trigger rules and policies as JSON text, control and registry-sync states as strings,
 * and nullable lifecycle timestamps.
 */
package com.quameren.desktop.database

/**
 * As a data class, equals and copy cover every field, so two copies differ even when only
 * updatedAt differs.
 */
data class AutomationSchedule(
    val id: String,
    val workflowId: String,
    val workflowNameSnapshot: String,
    val name: String,
    val triggerType: String,
    val controlState: String,
    val registrySyncState: String,
    val pendingRegistryOperationId: String?,
    val timezoneId: String,
    val rulesJson: String,
    val catchUpEnabled: Long,
    val catchUpMaxAgeSeconds: Long,
    val overlapPolicy: String,
    val notificationPolicyJson: String,
    val scheduleRevision: Long,
    val rulesDigest: String,
    val unattendedFanOutPolicyJson: String?,
    val enabledAt: Long?,
    val pausedAt: Long?,
    val completedAt: Long?,
    val deletedAt: Long?,
    val createdAt: Long,
    val updatedAt: Long
)
