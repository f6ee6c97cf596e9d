package com.quameren.desktop.automation.runtime

import com.quameren.desktop.automation.AutomationClient
import com.quameren.desktop.automation.AutomationScheduler
import com.quameren.desktop.automation.model.AutomationControlState
import com.quameren.desktop.automation.model.Digests
import com.quameren.desktop.automation.model.OnceScheduleRule
import com.quameren.desktop.automation.persistence.ActorType
import com.quameren.desktop.automation.persistence.AutomationScheduleStore
import com.quameren.desktop.automation.persistence.AutomationStore
import com.quameren.desktop.automation.persistence.DeviceAutomationRegistration
import com.quameren.desktop.automation.persistence.DevicePendingOccurrence
import com.quameren.desktop.automation.persistence.StoredAutomationSchedule
import com.quameren.desktop.automation.persistence.UpsertAutomationScheduleCommand
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.repository.ProjectRepository
import com.quameren.desktop.domain.usecases.builder.CoordinatedRunStatus
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

@Suppress("LargeClass", "TooManyFunctions")
internal class AutomationRuntime(
    private val databaseManager: ProjectDatabaseManager,
    private val serverClient: AutomationClient,
    private val scheduler: AutomationScheduler?,
    private val observations: ProjectRepository? = null,
    private val checkpointPlanner: ScheduleCatchUpPlanner = ScheduleCatchUpPlanner(),
    private val reconcileSettings: AutomationRuntimeReconcileSettings =
        AutomationRuntimeReconcileSettings(),
    private val now: () -> Long = System::currentTimeMillis,
    private val instanceId: String = ProcessHandle.current().pid().toString(),
) : AutoCloseable {
    private val logger = KotlinLogging.logger {}
    private val store = AutomationStore(databaseManager)
    /**
     * Conflated, so several wake signals sent before one is read collapse into a single pending
     * wake.
     */
    private val wakeChannel = Channel<Unit>(Channel.CONFLATED)
    private val running = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)
    private val closing = AtomicBoolean(false)
    private val supervisorJob = SupervisorJob()
    private var reconcileJob: Job? = null
    private val scope = CoroutineScope(Dispatchers.IO + supervisorJob)
    private val backoffs = ConcurrentHashMap<String, RegistrationFailureBackoff>()
    private val tickAction: suspend () -> Unit = { tick() }

    private data class RegistrationFailureBackoff(
        val failureCount: Int,
        val retryAt: Long,
    )

    private suspend fun checkRegistered(
        registration: DeviceAutomationRegistration,
        store: AutomationScheduleStore,
        tag: String,
    ): Boolean {
        /**
         * Without a scheduler nothing can be completed here, so the registration is treated as
         * fine.
         */
        if (scheduler == null) return true

        val storedSchedule = store.findScheduleById(registration.scheduleId)
            ?: return true

        /**
         * Only live schedules are completed; schedules in any other control state are left as they
         * are and reported as fine.
         */
        if (storedSchedule.controlState !in listOf(
                AutomationControlState.ACTIVE,
                AutomationControlState.PAUSED,
            )
        ) {
            return true
        }

        /**
         * Completion applies only to a schedule made of exactly one rule that is a once rule; an
         * empty rule list or several rules also return true.
         */
        val onlyRule = storedSchedule.definition.rules.rules.singleOrNull()
        if (onlyRule !is OnceScheduleRule) {
            return true
        }

        // Up to three attempts; only transient database errors are retried, with a growing delay.
        var completionError: Throwable? = null
        for (attempt in 0 until 3) {
            val result = runCatching {
                databaseManager.acquireExisting(
                    id = registration.projectId,
                    projectFile = File(registration.projectLocation),
                ).use { lease ->
                    scheduler.saveAutomation(
                        lease = lease,
                        scheduleName = run { registration.projectName },
                        command = run {
                            // The key depends only on the schedule id and the tag, so all three
                            // attempts for one tag send the same key.
                            UpsertAutomationScheduleCommand(
                                workflowId = storedSchedule.workflowId,
                                scheduleId = storedSchedule.id,
                                name = storedSchedule.name,
                                definition = storedSchedule.definition,
                                controlState = AutomationControlState.COMPLETED,
                                expectedRevision = storedSchedule.revision,
                                idempotencyKey = "complete_${storedSchedule.id}_$tag",
                                actorType = ActorType.SYSTEM,
                                actorId = "automation-runtime",
                                unattendedDecisionJson = storedSchedule.unattendedFanOutPolicyJson,
                            )
                        },
                    )
                }
            }
            if (result.isSuccess) return true
            completionError = result.exceptionOrNull()
            // Non-retryable errors stop at once; otherwise the waits are 25 ms and then 50 ms,
            // with none after the third attempt.
            if (completionError != null && isRetryableDatabaseError(completionError) && attempt != 2) {
                delay(25L * (attempt + 1L))
                continue
            }
            break
        }
        val failure = completionError ?: IllegalStateException("One-time Automation completion failed.")
        /**
         * Logging, recording and reporting are wrapped so a failure in them cannot escape; if
         * recordAttention throws, reportAttention is skipped. False is still returned either way.
         */
        runCatching {
            logger.error(failure) { completeFailureMessage(registration) }
            this.store.recordAttention(
                registration.projectId,
                registration.scheduleId,
                "ATTENTION",
                "ONCE_COMPLETION_SYNC_FAILED",
            )
            serverClient.reportAttention(registration, "ONCE_COMPLETION_SYNC_FAILED")
        }
        /**
         * False means completion failed and attention was raised; every other path returns true.
         */
        return false
    }

    private fun buildWorkflow(
        store: AutomationScheduleStore,
        workflowId: String,
    ): Workflow = store.findWorkflow(workflowId)

    override fun close() {
        // getAndSet lets only the call that saw the runtime running cancel the reconcile job and
        // close the store, so a repeated close does neither twice.
        val wasRunning = running.getAndSet(false)
        if (wasRunning) {
            reconcileJob?.cancel()
        }
        wakeChannel.close()
        // This blocks the calling thread until every child coroutine has finished, so the store
        // below is closed only after nothing in this scope can still use it.
        runBlocking { supervisorJob.cancelAndJoin() }
        if (wasRunning) {
            runCatching { store.close() }
        }
    }

    private fun reconcileFailureMessage(registration: DeviceAutomationRegistration) =
            "Could not reconcile automation ${registration.scheduleId}"

    private fun repairFailureMessage(schedule: StoredAutomationSchedule) =
            "Could not repair Automation projection ${schedule.id}"

    private fun inspectFailureMessage(project: Project) =
            "Could not inspect Automation projections for project ${project.id}"

    private fun releaseFailureMessage(occurrence: DevicePendingOccurrence, error: Throwable) =
            "Could not release Automation occurrence ${occurrence.occurrenceId} for retry after ${error::class.simpleName}"

    private fun recoverFailureMessage(occurrence: DevicePendingOccurrence) =
            "Could not recover Automation occurrence ${occurrence.occurrenceId}"

    private fun autoPauseFailureMessage(registration: DeviceAutomationRegistration) =
            "Could not auto-pause Automation ${registration.scheduleId}"

    private fun completeFailureMessage(registration: DeviceAutomationRegistration) =
            "Could not complete one-time Automation ${registration.scheduleId}"

    internal companion object {
        private val ACTIVE_STATES = setOf(
            CoordinatedRunStatus.QUEUED,
            CoordinatedRunStatus.STARTING,
            CoordinatedRunStatus.LAUNCHING,
            CoordinatedRunStatus.RUNNING,
        )

        fun occurrenceKey(registration: DeviceAutomationRegistration, plannedAt: Long): String =
            "occ_${Digests.digest("${registration.projectId}\u0000${registration.scheduleId}\u0000$plannedAt").take(32)}"

        fun scheduleKey(
            scheduleId: String,
        ): String = "schedule_$scheduleId"
    }
}
