package com.quameren.desktop.automation.runtime

import com.quameren.desktop.automation.AppWindowManager
import com.quameren.desktop.automation.AutomationClient
import com.quameren.desktop.automation.model.AutomationJsonSerializers
import com.quameren.desktop.automation.persistence.AutomationOccurrenceTransition
import com.quameren.desktop.automation.persistence.AutomationScheduleStore
import com.quameren.desktop.automation.persistence.DeviceAutomationRegistration
import com.quameren.desktop.automation.persistence.DevicePendingOccurrence
import com.quameren.desktop.automation.persistence.OccurrenceState
import com.quameren.desktop.automation.persistence.StoredAutomationOccurrence
import com.quameren.desktop.domain.models.builder.RunSource
import com.quameren.desktop.domain.logging.LogStore
import com.quameren.desktop.domain.logging.UiLoggerContext
import com.quameren.desktop.domain.repository.ProjectRepository
import com.quameren.desktop.domain.usecases.builder.BuilderStateException
import com.quameren.desktop.domain.usecases.builder.CoordinatedRunSnapshot
import com.quameren.desktop.domain.usecases.builder.LargeFanOutAuthorization
import com.quameren.desktop.domain.usecases.builder.RunRequest
import com.quameren.desktop.domain.usecases.builder.WorkflowRunCoordinator
import com.quameren.desktop.domain.usecases.builder.itemization.FanOutPolicyCodec
import com.quameren.workerplugin.sdk.TriggerExecutionContext
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Starts runs for scheduled occurrences and tracks them until they finish. The planner and
 * reconcile settings default to the same injected clock, so their time stays consistent with this
 * class. The default scope uses a SupervisorJob, so one failed child coroutine does not cancel the
 * others.
 */
class AutomationRuntime(
    private val database: AppWindowManager,
    private val builder: WorkflowRunCoordinator,
    private val config: AutomationClient,
    private val auditTrail: ProjectRepository? = null,
    private val activityLogger: LogStore? = null,
    private val clock: () -> Long = System::currentTimeMillis,
    private val registry: ScheduleCatchUpPlanner = ScheduleCatchUpPlanner(clock = clock),
    private val backoff: ReconcileSettings = ReconcileSettings(clock = clock),
    private val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() + IpekDesktopDispatchers.automationRuntimeCoroutineExceptionHandler,
    ),
    private val tickAction: suspend () -> Unit = {},
) : AutoCloseable {

    // A registration's consecutive failure count and the clock time before which it is not
    // retried.
    private data class RegistrationFailureBackoff(
        val failureCount: Int,
        val retryAt: Long,
    )

    // Takes one occurrence from its durable record to a started run, or to a BLOCKED, FAILED,
    // queued or overlap outcome. It returns once the run is handed to background finalization.
    private suspend fun handleOccurrence(
        registration: DeviceAutomationRegistration,
        schedules: AutomationScheduleStore,
        occurrence: StoredAutomationOccurrence,
        pending: DevicePendingOccurrence,
        catchUp: Boolean,
        now: Long,
    ) {
        // Fast path: if a terminal run already exists for this occurrence,
        // build a CoordinatedRunSnapshot from the persisted row and report it immediately.
        val existingTerminalRun = database.runQueries.selectByRunId(
            scheduleKey(occurrence.id),
        ).executeAsOneOrNull()
        /**
         * The run id is derived only from the occurrence id. Handling the same occurrence again
         * therefore finds its earlier run, and a terminal one is reported instead of starting a
         * second run.
         */
        if (existingTerminalRun != null && existingTerminalRun.status in TERMINAL_STATUS_NAMES) {
            val savedRequest = RunRequest(
                runId = existingTerminalRun.runId,
                projectId = registration.projectId,
                projectRoot = File(registration.projectLocation),
                workflowId = registration.workflowId,
                source = RunSource.SCHEDULE,
                scheduleId = registration.scheduleId,
                occurrenceId = occurrence.id,
            )
            val statusEnum = AutomationFailureClassifier.runStatusOf(existingTerminalRun.status)
            val projectRelativeArtifactPath = existingTerminalRun.artifactPath
            // The stored artifact path is relative to the project and is resolved against the
            // project location here. A null path stays null.
            val fullyQualifiedArtifactPath = projectRelativeArtifactPath
                ?.let { File(registration.projectLocation, it).absolutePath }
            val terminal = CoordinatedRunSnapshot(
                request = savedRequest,
                status = statusEnum,
                stage = existingTerminalRun.stage,
                runtimeOrderId = existingTerminalRun.runtimeOrderId,
                artifactPath = fullyQualifiedArtifactPath,
                startedAt = existingTerminalRun.startedAt,
                endedAt = existingTerminalRun.endedAt,
                childRunIds = existingTerminalRun.childRunIds,
                completedChildRuns = existingTerminalRun.completedChildRuns,
                successfulChildRuns = existingTerminalRun.successfulChildRuns,
                failedChildRuns = existingTerminalRun.failedChildRuns,
            )
            // Reporting the stored terminal snapshot completes the occurrence without calling the
            // coordinator.
            reportRunStatus(schedules, occurrence, pending, terminal)
            return
        }

        val workflow = buildWorkflow(schedules, registration.workflowId)
        /**
         * Without a workflow, nothing can be started, so the occurrence is blocked with
         * WORKFLOW_MISSING.
         */
        if (workflow == null) {
            handleRegistrationFailure(
                schedules, occurrence, pending,
                OccurrenceState.BLOCKED, "WORKFLOW_MISSING",
            )
            return
        }

        // Previous planned time and latest successful planned time for the trigger context.
        val previousPlannedAt: Long? = schedules.listOccurrencesPage(
            registration.scheduleId,
            occurrence.plannedAt,
            1,
        ).firstOrNull()?.plannedAt
        val previousSuccessful = schedules.findLatestSuccessfulOccurrence(registration.scheduleId)
        val previousSuccessfulDate: Long? = previousSuccessful?.plannedAt

        // Occurrences that were coalesced into this one.
        val coalescedOccurrences = schedules.listOccurrencesPage(
            registration.scheduleId,
            Long.MAX_VALUE,
            500,
        ).filter { it.status == OccurrenceState.COALESCED && it.absorbedIntoOccurrenceId == occurrence.id }

        // Trigger provenance.
        val actualStartAt = now
        /**
         * The window starts at the earliest coalesced occurrence, or at the previous planned time
         * if none were coalesced. It ends at this occurrence's planned time. For example,
         * occurrences coalesced at 100 and 200 into one planned at 300 give a window of 100..300
         * with coalescedCount 2.
         */
        val provenance = ScheduleTriggerProvenance(
            deviceId = store.deviceId,
            scheduleId = registration.scheduleId,
            occurrenceId = occurrence.id,
            plannedAt = occurrence.plannedAt,
            windowStart = coalescedOccurrences.minOfOrNull { it.windowStart ?: it.plannedAt } ?: previousPlannedAt,
            windowEnd = occurrence.plannedAt,
            previousPlannedAt = previousPlannedAt,
            previousSuccessfulPlannedAt = previousSuccessfulDate,
            timezoneId = registration.definition.timezoneId,
            ruleIds = occurrence.ruleIds,
            catchUp = catchUp,
            coalescedCount = coalescedOccurrences.size,
            oldestCoalescedPlannedAt = coalescedOccurrences.minOfOrNull { it.plannedAt },
            newestCoalescedPlannedAt = coalescedOccurrences.maxOfOrNull { it.plannedAt },
            actualStartAt = actualStartAt,
        )

        // Build the TriggerExecutionContext from the provenance.
        val triggerContext = TriggerExecutionContext(
            triggerType = provenance.triggerType,
            scheduleId = provenance.scheduleId,
            occurrenceId = provenance.occurrenceId,
            plannedAt = provenance.plannedAt,
            windowStart = provenance.windowStart,
            windowEnd = provenance.windowEnd,
            previousPlannedAt = provenance.previousPlannedAt,
            previousSuccessfulPlannedAt = provenance.previousSuccessfulPlannedAt,
            timezoneId = provenance.timezoneId,
            ruleIds = provenance.ruleIds,
            catchUp = provenance.catchUp,
            coalescedCount = provenance.coalescedCount,
            actualStartAt = provenance.actualStartAt,
        )

        // Fetch workflow label for metadata.
        val workflowLabel = schedules.findWorkflowLabel(registration.workflowId)

        // Durably record STARTING with trigger provenance before calling the coordinator.
        // Accept either DUE or QUEUED as the source state.
        val startingOccurrence = if (occurrence.status == OccurrenceState.STARTING) {
            // Already in STARTING: no transition needed.
            occurrence
        } else {
            // The transition is conditional on the expected state. QUEUED is expected only for
            // queued occurrences, and every other status is treated as DUE.
            val sourceState = when (occurrence.status) {
                OccurrenceState.QUEUED -> OccurrenceState.QUEUED
                else -> OccurrenceState.DUE
            }
            // This is a strict comparison. With plannedAt 1000, now 7000 and a threshold of 5000,
            // latenessMs is 6000 and lateStart is true.
            val lateStart = (now - occurrence.plannedAt) > backoff.lateStartThresholdMs
            // STARTING is stored with the same run id before the coordinator is called. A later
            // attempt then sees STARTING and skips this transition.
            schedules.transitionOccurrence(
                occurrenceId = occurrence.id,
                expectedState = sourceState,
                transition = AutomationOccurrenceTransition(
                    status = OccurrenceState.STARTING,
                    startedAt = now,
                    acceptedRunId = scheduleKey(occurrence.id),
                    triggerContextJson = AutomationJsonSerializers.json
                        .encodeToString(ScheduleTriggerProvenance.serializer(), provenance),
                    latenessMs = now - occurrence.plannedAt,
                    lateStart = lateStart,
                    catchUp = catchUp,
                    workflowLabel = workflowLabel,
                ),
            )
        }

        // Resolve saved large fan-out authorization from schedule policy into typed domain value.
        val scheduleRecord = schedules.findScheduleById(registration.scheduleId)
        val fanOutPolicyJson = scheduleRecord?.unattendedFanOutPolicyJson
        /**
         * An acknowledgement exists only when the schedule has a saved policy. It binds the
         * schedule revision to a digest of the exact policy text.
         */
        val fanOutAuthorization = fanOutPolicyJson?.let { policyJson ->
            LargeFanOutAuthorization.Acknowledgement(
                schedulerRevision = registration.scheduleRevision,
                policyDigest = FanOutPolicyCodec.digestText(policyJson),
            )
        }

        // Build RunRequest with schedule source and occurrence id.
        val runRequest = RunRequest(
            runId = scheduleKey(occurrence.id),
            projectId = registration.projectId,
            projectRoot = File(registration.projectLocation),
            workflowId = registration.workflowId,
            source = RunSource.SCHEDULE,
            requestedBy = "automation-runtime",
            scheduleId = registration.scheduleId,
            occurrenceId = occurrence.id,
            workflowLabel = workflowLabel,
            unattendedFanOutPolicy = fanOutAuthorization,
            triggerContext = AutomationJsonSerializers.json
                .encodeToString(ScheduleTriggerProvenance.serializer(), provenance),
            triggerContextValue = triggerContext,
            pluginApiVersion = AutomationFailureClassifier.zoneVersionOf(zoneIdentifier = registration.definition.timezoneId),
        )

        /**
         * tickAction runs inside the try, so its exceptions also end as COORDINATOR_FAILED.
         */
        val handle = try {
            tickAction()
            // Wire UiLoggerContext from the activity logger when available.
            val loggerContext = activityLogger?.let { LogStore ->
                UiLoggerContext.create(workflow.id, workflow.name, LogStore, registration.projectId)
                    ?: UiLoggerContext.createNoOp()
            } ?: UiLoggerContext.createNoOp()
            builder.startRun(runRequest, workflow, loggerContext)
        } catch (stateError: BuilderStateException) {
            // The handlers receive the STARTING record, not the original one.
            // WORKFLOW_ALREADY_ACTIVE goes to overlap handling, INTAKE_STOPPED queues the
            // occurrence, and any other stage blocks it with that stage as the reason.
            when (stateError.stage) {
                "WORKFLOW_ALREADY_ACTIVE" -> {
                    handleOverlap(registration, schedules, startingOccurrence, pending, catchUp)
                }
                "INTAKE_STOPPED" -> {
                    queueRun(schedules, startingOccurrence, pending, catchUp)
                }
                else -> {
                    handleRegistrationFailure(
                        schedules, startingOccurrence, pending,
                        OccurrenceState.BLOCKED, stateError.stage,
                    )
                }
            }
            return
        } catch (throwable: Throwable) {
            // Any other failure from the coordinator or the tick is recorded as FAILED rather than
            // BLOCKED.
            handleRegistrationFailure(
                schedules, startingOccurrence, pending,
                OccurrenceState.FAILED, "COORDINATOR_FAILED",
            )
            return
        }

        // Periodically extend the occurrence lease in the background while the run is active.
        val leaseExtensionJob = backgroundScope.launch {
            while (isActive) {
                // The lease is renewed at half its duration, with a floor of 1 second. A 60000 ms
                // lease is renewed every 30000 ms, each time to clock() + 60000.
                val leaseInterval = (backoff.leaseDurationMs / 2).coerceAtLeast(1_000L)
                delay(leaseInterval)
                if (!store.extendLease(
                        pending.occurrenceId,
                        instanceId,
                        clock() + backoff.leaseDurationMs,
                    )
                ) {
                    // Renewal stops for good once extendLease reports false.
                    break
                }
            }
        }
        // Subscribe to the terminal snapshot off the runtime loop.
        backgroundScope.launch {
            // Finalization waits in the background, so this loop is not held for the run's length.
            // It receives the lease job together with the run handle.
            OccurrenceFinalizer(
                handle = handle,
                runtime = this@AutomationRuntime,
                pending = pending,
                leaseExtensionJob = leaseExtensionJob,
                registration = registration,
                occurrence = occurrence,
            ).run()
        }
    }

}
