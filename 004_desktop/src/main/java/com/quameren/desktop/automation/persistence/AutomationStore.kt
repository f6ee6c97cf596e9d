package com.quameren.desktop.automation.persistence

import com.quameren.desktop.automation.AppWindowManager
import com.quameren.desktop.automation.model.AutomationControlState
import com.quameren.desktop.automation.model.AutomationJsonSerializers
import com.quameren.desktop.automation.model.ScheduleNotificationPolicy
import com.quameren.desktop.automation.model.ScheduleOverlapPolicy
import com.quameren.desktop.automation.model.ScheduleRulesDocument
import com.quameren.desktop.automation.model.WorkflowScheduleDefinition
import com.quameren.desktop.automation2.AutomationRegistration
import java.util.UUID

/**
 * This device's automation registry: the schedules registered to run here, the device-wide
 * pause switch, and the run tasks the coordinator records.
 */
class AutomationStore(
    private val database: AppWindowManager,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val queries get() = database.queries

    fun currentTimeMillis(): Long = clock()

    /** The id of this device, created on first use and kept in the database. */
    fun deviceId(): String = ensureDeviceState().deviceId

    fun isPaused(): Boolean = ensureDeviceState().pauseAll != 0L

    fun isDevicePaused(): Boolean = isPaused()

    fun setPaused(paused: Boolean) {
        ensureDeviceState()
        queries.updateDevicePauseAll(if (paused) 1L else 0L, clock())
    }

    fun setEnabled(enabled: Boolean) = setPaused(!enabled)

    fun listRegistrations(): List<DeviceAutomationRegistration> =
        queries.selectAutomationRegistrations().executeAsList().map { it.toRegistration() }

    fun registrations(): List<DeviceAutomationRegistration> = listRegistrations()

    fun findRegistration(projectId: String, scheduleId: String): DeviceAutomationRegistration? =
        queries.selectRegistrationByKey(projectId, scheduleId).executeAsOneOrNull()?.toRegistration()

    /** Schedule ids of the registrations that are switched on. */
    fun activeAutomationIds(): List<String> =
        listRegistrations().filter { it.controlState == AutomationControlState.ACTIVE }.map { it.scheduleId }

    /** The earliest planned time of an active or paused registration, or null when none is planned. */
    fun nextDueAt(): Long? = queries.selectEarliestDueAt().executeAsOne().MIN

    /** Records the current state of one coordinated run, replacing the earlier row of that request. */
    fun persist(
        runRequestId: String,
        projectId: String,
        workflowId: String,
        source: String,
        sourceClient: String?,
        scheduleId: String?,
        occurrenceId: String?,
        status: String,
        reasonCode: String?,
        runId: String?,
        runRelativePath: String?,
        workflowRevision: String?,
        runSpecHash: String?,
        createdAt: Long,
        updatedAt: Long,
        startedAt: Long?,
        finishedAt: Long?,
    ) {
        queries.upsertRunTask(
            runRequestId, projectId, workflowId, source, sourceClient, scheduleId, occurrenceId, status,
            reasonCode, runId, runRelativePath, workflowRevision, runSpecHash, createdAt, updatedAt,
            startedAt, finishedAt,
        )
    }

    /** Forgets a deleted project on this device: its registrations, registry operations, run tasks and notices. */
    fun removeProject(projectId: String) {
        database.database.transaction {
            queries.deleteRegistrationsForProject(projectId)
            queries.deleteRegistryOperationsForProject(projectId)
            queries.deleteRunTasksForProject(projectId)
            queries.deleteNotificationDeliveriesForProject(projectId)
        }
    }

    private fun ensureDeviceState() =
        queries.selectDeviceState().executeAsOneOrNull()
            ?: run {
                queries.ensureDeviceState(UUID.randomUUID().toString(), clock())
                queries.selectDeviceState().executeAsOne()
            }

    private fun AutomationRegistration.toRegistration(): DeviceAutomationRegistration {
        val json = AutomationJsonSerializers.json
        return DeviceAutomationRegistration(
            projectId = projectId,
            scheduleId = scheduleId,
            workflowId = workflowId,
            projectName = projectName,
            workflowName = workflowName,
            scheduleName = scheduleName,
            projectLocation = projectLocation,
            scheduleRevision = scheduleRevision,
            rulesDigest = rulesDigest,
            definition = WorkflowScheduleDefinition(
                timezoneId = timezoneId,
                rules = json.decodeFromString(ScheduleRulesDocument.serializer(), rulesJson),
                catchUpEnabled = catchUpEnabled != 0L,
                catchUpMaxAgeSeconds = catchUpMaxAgeSeconds,
                overlapPolicy = ScheduleOverlapPolicy.valueOf(overlapPolicy),
                notificationPolicy = json.decodeFromString(ScheduleNotificationPolicy.serializer(), notificationPolicyJson),
            ),
            controlState = AutomationControlState.entries.firstOrNull { it.name == controlState }
                ?: AutomationControlState.UNKNOWN,
            healthState = healthState,
            healthReasonCode = healthReasonCode,
            nextPlannedAt = nextPlannedAt,
            operationId = operationId,
            synchronizedAt = synchronizedAt,
            refreshedAt = refreshedAt,
        )
    }
}
