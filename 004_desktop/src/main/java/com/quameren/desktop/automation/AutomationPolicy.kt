package com.quameren.desktop.automation

import com.quameren.desktop.automation.persistence.AutomationScheduleStore
import com.quameren.desktop.database.ProjectDatabaseLease

/**
 * Projects a project's schedules into this device's automation registry (`automation.db`). Each
 * change is recorded as a registry operation under its operation id and marked applied in the
 * same transaction, so a retried operation id writes the same registration again; then the
 * project's schedule is marked SYNCED.
 */
class AutomationPolicy(
    private val database: AppWindowManager,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val queries get() = database.queries

    /** Creates or replaces the device registration of one schedule. */
    internal fun saveRegistration(
        projectStore: ProjectDatabaseLease,
        registration: AutomationRegistrationProjection,
    ) {
        val now = clock()
        database.database.transaction {
            queries.upsertRegistryOperation(
                operationId = registration.operationId,
                projectId = registration.projectId,
                scheduleId = registration.scheduleId,
                scheduleRevision = registration.scheduleRevision,
                rulesDigest = registration.rulesDigest,
                operationType = "UPSERT",
                status = "PENDING",
                safeReasonCode = null,
                createdAt = now,
                updatedAt = now,
            )
            val catchUpEnabled = if (registration.catchUpEnabled) 1L else 0L
            queries.insertRegistrationIfAbsent(
                projectId = registration.projectId,
                scheduleId = registration.scheduleId,
                workflowId = registration.workflowId,
                projectName = registration.projectName,
                workflowName = registration.workflowName,
                scheduleName = registration.scheduleName,
                projectLocation = registration.projectLocation,
                scheduleRevision = registration.scheduleRevision,
                rulesDigest = registration.rulesDigest,
                timezoneId = registration.timezoneId,
                rulesJson = registration.rulesJson,
                catchUpEnabled = catchUpEnabled,
                catchUpMaxAgeSeconds = registration.catchUpMaxAgeSeconds,
                overlapPolicy = registration.overlapPolicy,
                notificationPolicyJson = registration.notificationPolicyJson,
                controlState = registration.controlState,
                healthState = registration.healthState,
                healthReasonCode = registration.healthReasonCode,
                nextPlannedAt = registration.nextPlannedAt,
                operationId = registration.operationId,
                synchronizedAt = now,
                refreshedAt = now,
            )
            queries.updateRegistration(
                workflowId = registration.workflowId,
                projectName = registration.projectName,
                workflowName = registration.workflowName,
                scheduleName = registration.scheduleName,
                projectLocation = registration.projectLocation,
                scheduleRevision = registration.scheduleRevision,
                rulesDigest = registration.rulesDigest,
                timezoneId = registration.timezoneId,
                rulesJson = registration.rulesJson,
                catchUpEnabled = catchUpEnabled,
                catchUpMaxAgeSeconds = registration.catchUpMaxAgeSeconds,
                overlapPolicy = registration.overlapPolicy,
                notificationPolicyJson = registration.notificationPolicyJson,
                controlState = registration.controlState,
                healthState = registration.healthState,
                healthReasonCode = registration.healthReasonCode,
                nextPlannedAt = registration.nextPlannedAt,
                operationId = registration.operationId,
                synchronizedAt = now,
                refreshedAt = now,
                projectId = registration.projectId,
                scheduleId = registration.scheduleId,
            )
            queries.markRegistryOperationApplied(now, registration.operationId)
        }
        AutomationScheduleStore(projectStore).markRegistrySynced(registration.scheduleId, registration.operationId)
    }

    /** Removes the device registration of a deleted schedule. */
    fun removeRegistration(
        projectStore: ProjectDatabaseLease,
        projectId: String,
        scheduleId: String,
        scheduleRevision: Long,
        rulesDigest: String,
        operationId: String,
    ) {
        val now = clock()
        database.database.transaction {
            queries.upsertRegistryOperation(
                operationId = operationId,
                projectId = projectId,
                scheduleId = scheduleId,
                scheduleRevision = scheduleRevision,
                rulesDigest = rulesDigest,
                operationType = "DELETE",
                status = "PENDING",
                safeReasonCode = null,
                createdAt = now,
                updatedAt = now,
            )
            queries.deleteFuturePendingOccurrences(projectId, scheduleId, now)
            queries.deleteRegistration(projectId, scheduleId)
            queries.markRegistryOperationApplied(now, operationId)
        }
        AutomationScheduleStore(projectStore).markRegistrySynced(scheduleId, operationId)
    }
}
