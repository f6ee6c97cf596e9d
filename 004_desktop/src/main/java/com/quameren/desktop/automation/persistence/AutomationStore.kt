package com.quameren.desktop.automation.persistence

import com.quameren.desktop.automation.AppWindowManager
import com.quameren.desktop.automation.model.AutomationControlState
import com.quameren.desktop.automation.model.AutomationJsonSerializers
import com.quameren.desktop.automation.model.ScheduleNotificationPolicy
import com.quameren.desktop.automation.model.ScheduleOverlapPolicy
import com.quameren.desktop.automation.model.ScheduleRulesDocument
import com.quameren.desktop.automation.model.WorkflowScheduleDefinition
import com.quameren.desktop.automation2.AutomationPendingOccurrence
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

    /** The registrations whose next planned time is due at [now], at most [limit] of them. */
    fun listDue(now: Long, limit: Int): List<DeviceAutomationRegistration> =
        queries.selectDueRegistrations(now, limit.toLong()).executeAsList()
            .mapNotNull { findRegistration(it.projectId, it.scheduleId) }

    /** Pending occurrences this device may claim at [now]: unclaimed, or with an expired claim. */
    fun listClaimable(now: Long, limit: Int = 500): List<DevicePendingOccurrence> =
        queries.selectClaimablePendingOccurrences(now, limit.toLong()).executeAsList().map { it.toPending() }

    fun listPendingPage(projectId: String, scheduleId: String, limit: Int): List<DevicePendingOccurrence> =
        queries.selectPendingOccurrencesBySchedule(projectId, scheduleId, limit.toLong()).executeAsList()
            .map { it.toPending() }

    fun findPending(occurrenceId: String): DevicePendingOccurrence? =
        queries.selectPendingOccurrenceById(occurrenceId).executeAsOneOrNull()?.toPending()

    /**
     * Records one planned occurrence of [registration] unless a row with [occurrenceId] exists;
     * the result holds the stored row and whether this call inserted it.
     */
    fun save(
        occurrenceId: String,
        registration: DeviceAutomationRegistration,
        plannedAtMillis: Long,
        ruleIds: String,
        state: String,
        reason: String?,
        absorbedIntoOccurrenceId: String?,
    ): DeviceOccurrenceInsertResult {
        val now = clock()
        return database.database.transactionWithResult {
            queries.insertPendingOccurrenceIfAbsent(
                occurrenceId, registration.projectId, registration.scheduleId, plannedAtMillis, null, null,
                ruleIds, state, reason, absorbedIntoOccurrenceId, null, null, now, now,
            )
            val inserted = queries.selectChangeCount().executeAsOne() == 1L
            DeviceOccurrenceInsertResult(requireNotNull(findPending(occurrenceId)), inserted)
        }
    }

    /**
     * Moves the registration's next planned time on from [previousDuePlannedAt]; false when the
     * registration changed in the meantime (another revision, digest or planned time).
     */
    fun transitionPendingOccurrences(
        registration: DeviceAutomationRegistration,
        previousDuePlannedAt: Long?,
        nextPlannedAt: Long?,
        latestHealthState: String,
        latestHealthReason: String?,
    ): Boolean =
        database.database.transactionWithResult {
            queries.updateRegistrationPlan(
                nextPlannedAt, latestHealthState, latestHealthReason, clock(), registration.projectId,
                registration.scheduleId, registration.scheduleRevision, registration.rulesDigest, previousDuePlannedAt,
            )
            queries.selectChangeCount().executeAsOne() == 1L
        }

    /** Sets the health shown for a registration, for example ATTENTION with its reason. */
    fun markAttention(projectId: String, scheduleId: String, status: String, reasonCode: String?) {
        queries.updateRegistrationHealth(status, reasonCode, clock(), projectId, scheduleId)
    }

    /**
     * Writes a new status of a pending occurrence if the row is still as [occurrence] read it, and
     * returns the stored row. The absorbing occurrence and the claim stay unless given.
     */
    fun updateStatus(
        occurrence: DevicePendingOccurrence,
        status: String,
        reasonCode: String?,
        absorbedIntoOccurrenceId: String? = occurrence.absorbedIntoOccurrenceId,
        claimOwner: String? = occurrence.claimOwner,
        claimExpiresAt: Long? = occurrence.claimExpiresAt,
    ): DevicePendingOccurrence =
        database.database.transactionWithResult {
            // A new updatedAt on every write lets the compare-and-set see concurrent writers.
            val now = maxOf(clock(), occurrence.updatedAt + 1)
            queries.updatePendingOccurrence(
                status, reasonCode, absorbedIntoOccurrenceId, claimOwner, claimExpiresAt, now,
                occurrence.occurrenceId, occurrence.status, occurrence.updatedAt,
            )
            if (queries.selectChangeCount().executeAsOne() != 1L) {
                throw PersistenceStateException("Pending occurrence '${occurrence.occurrenceId}' changed concurrently.")
            }
            requireNotNull(findPending(occurrence.occurrenceId))
        }

    /** Claims [occurrence] for [owner] until [expiresAt]; null when another claim still holds. */
    fun tryClaim(occurrence: DevicePendingOccurrence, owner: String, expiresAt: Long): DevicePendingOccurrence? =
        database.database.transactionWithResult {
            val now = clock()
            queries.claimPendingOccurrence(owner, expiresAt, maxOf(now, occurrence.updatedAt + 1), occurrence.occurrenceId, now)
            if (queries.selectChangeCount().executeAsOne() == 1L) findPending(occurrence.occurrenceId) else null
        }

    /** Renews [owner]'s claim; false once the claim is lost or the occurrence left CLAIMED. */
    fun extendLease(occurrenceId: String, owner: String, expiresAt: Long): Boolean =
        database.database.transactionWithResult {
            queries.renewPendingOccurrenceClaim(expiresAt, clock(), occurrenceId, owner)
            queries.selectChangeCount().executeAsOne() == 1L
        }

    /** Drops the claim of a pending occurrence, leaving its status. */
    fun releaseClaim(occurrenceId: String) {
        val current = findPending(occurrenceId) ?: return
        if (current.claimOwner == null && current.claimExpiresAt == null) return
        updateStatus(current, current.status, current.reasonCode, claimOwner = null, claimExpiresAt = null)
    }

    /** Removes a pending occurrence that reached an outcome; active ones stay. */
    fun finishOccurrence(occurrenceId: String) {
        queries.deleteCompletedPendingOccurrence(occurrenceId)
    }

    /** Removes a pending occurrence that has not started. */
    fun delete(occurrenceId: String) {
        queries.deleteInactivePendingOccurrence(occurrenceId)
    }

    /** Records the reconcile phase of [instanceId] as the device's reconciliation cursor. */
    fun logEvent(instanceId: String, event: String) {
        ensureDeviceState()
        val now = clock()
        queries.updateDeviceRuntimeInstance(instanceId, now, now)
        queries.updateDeviceReconciliationCursor(event, now, now)
    }

    /** Clears the runtime instance when the runtime stops. */
    fun close() {
        queries.clearDeviceRuntimeInstance(clock())
    }

    private fun AutomationPendingOccurrence.toPending() =
        DevicePendingOccurrence(
            occurrenceId, projectId, scheduleId, plannedAt, windowStart, windowEnd, ruleIdsJson, status,
            reasonCode, absorbedIntoOccurrenceId, claimOwner, claimExpiresAt, createdAt, updatedAt,
        )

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
