package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.analytics.AnalyticsBuckets
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.AnalyticsReporter
import com.quameren.desktop.domain.logging.runWithTags
import com.quameren.desktop.domain.models.builder.InputAvailability
import com.quameren.desktop.domain.models.builder.WorkerDisplayInfo
import com.quameren.desktop.domain.models.builder.WorkerExecutionState
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowExecutionState
import com.quameren.desktop.domain.usecases.builder.folder.FolderExecutionContext
import com.quameren.desktop.domain.usecases.builder.folder.WorkerExecutor2
import com.quameren.workerplugin.sdk.WorkflowEvent
import java.io.File
import kotlin.jvm.internal.Ref

internal class WorkflowRunner(
    private val analytics: AnalyticsReporter,
    private val workerRunGate: WorkerRunGate,
) {
    // Runs a single worker with its display name attached as a logging tag.
    private fun taggedWorkerRun(
        workerInfo: WorkerDisplayInfo?,
        instance: WorkerInstance,
        executor: WorkerExecutor2,
        workflow: Workflow,
        outputDirectory: File,
        state: WorkerExecutionState,
        folder: FolderExecutionContext,
        runId: String,
        runStore: WorkflowRunStore,
        inputAvailability: Map<String, InputAvailability>,
        warning: String?,
        startedAtNs: Long,
        onState: (WorkflowExecutionState) -> Unit,
        workerFailedEvent: Ref.ObjectRef<WorkflowEvent.WorkerFailed>,
        sawFailure: Ref.BooleanRef,
    ): suspend () -> Unit = {
        val displayName = workerInfo?.displayName ?: instance.effectiveDisplayName
        runWithTags(displayName) {
            // Running inside runWithTags puts the worker's display name on its log output, falling
            // back to the instance's effective display name.
            runTaggedWorker(
                executor,
                instance,
                workflow,
                outputDirectory,
                state,
                folder,
                runId,
                runStore,
                workerInfo,
                inputAvailability,
                warning,
                startedAtNs,
                onState,
                workerFailedEvent,
                sawFailure,
            )
        }
    }

    // Binds the resolved upstream inputs to a worker and validates them before launch.
    private fun prepareScheduledWorkerLaunch(
        instances: Map<String, WorkerInstance>,
        workflow: Workflow,
        folder: FolderExecutionContext,
        failures: MutableMap<String, Throwable>,
        runId: String,
    ): suspend (String, List<ResolvedWorkerInput>) -> ScheduledWorkerPreparation = { workerId, inputs ->
        val worker = instances.getValue(workerId)
        val dependencies = inputs.map { it.dependency }
        val boundWorkflow = bindWorkerInputs(workflow, workerId, dependencies)
        val warning = inputs.takeIf { it.isNotEmpty() }?.let {
            // With no bound inputs the warning stays null.
            describeBoundInputs(workflow, worker, dependencies)
        }
        val resolvedInputs = inputs.associate { it.dependency.key to it.availability }
        val resolution = resolveWorkerInputs(boundWorkflow, worker, folder)
        val inputAvailability = resolution.inputAvailability + resolvedInputs
        if (resolution.issues.isEmpty()) {
            // Launch is ready only with no issues. In the merged availability, entries from the
            // bound upstream inputs replace same-key entries from resolveWorkerInputs.
            ScheduledWorkerPreparation.ReadyLaunch(
                ScheduledWorkerLaunch(
                    workflow = boundWorkflow,
                    warning = warning,
                    inputAvailability = inputAvailability,
                ),
            )
        } else {
            // All validation issues are joined into one message, e.g. two issues give "a; b",
            // which becomes the error and the analytics message.
            val message = resolution.issues.joinToString("; ") { it.message }
            val failure = BuilderException(message)
            // This overwrites any earlier failure recorded for the same worker id.
            failures[workerId] = failure
            analytics.track(
                AnalyticsEvent.WORKER_RUN_FAILED,
                AnalyticsBuckets.workerProperties(workflow, workerId) + mapOf(
                    AnalyticsKey.WORKFLOW_ID.of(workflow.id),
                    AnalyticsKey.WORKFLOW_RUN_ID.of(runId),
                    AnalyticsKey.ERROR_CATEGORY.of("input_validation"),
                    AnalyticsKey.ERROR_TYPE.of(failure::class.simpleName),
                    AnalyticsKey.ERROR_MESSAGE_SANITIZED.of(message),
                    AnalyticsKey.FAILED_STAGE.of("validate_inputs"),
                ),
            )
            // The merged input availability is kept on failure too, so the caller still sees which
            // inputs resolved.
            ScheduledWorkerPreparation.FailedLaunch(failure, message, inputAvailability)
        }
    }

    // Runs a prepared worker and maps its recorded run status onto the scheduling outcome.
    private fun runScheduledWorkerLaunch(
        folder: FolderExecutionContext,
        runStore: WorkflowRunStore,
        instances: Map<String, WorkerInstance>,
        states: Map<String, WorkerExecutionState>,
        onState: (WorkflowExecutionState) -> Unit,
        manifestStore: WorkflowRunManifestStore?,
        runId: String,
    ): suspend (String, ScheduledWorkerLaunch) -> ScheduledWorkerOutcome = { workerId, launch ->
        val workerFolder = folder.copy(runtimeInputSelection = launch.runtimeInputSelection)
        val result = workerRunGate.run {
            // Every scheduled worker goes through workerRunGate, so any limit the gate applies
            // covers all launches from this runner.
            runWorker(
                instances.getValue(workerId),
                launch.workflow,
                states.getValue(workerId),
                workerFolder,
                onState,
                manifestStore,
                runStore,
                launch.warning,
                launch.inputAvailability,
                runId,
            )
        }
        val status = runStore.currentRun().workerStates
            .firstOrNull { it.workerId == workerId }
            ?.status
            ?.let { WorkerOutcomeStatus.fromRunStatus(it) }
            ?: if (result.isSuccess) WorkerOutcomeStatus.SUCCEEDED else WorkerOutcomeStatus.FAILED
        val outcome = when {
            // A thrown failure from the run wins over any recorded status. The status itself comes
            // from the run store's entry for this worker, and from the result only when the store
            // has none.
            result.isFailure -> result
            // A worker the store marks cancelled becomes a failure even if runWorker returned
            // success, so the scheduler does not treat it as having produced output.
            status == WorkerOutcomeStatus.CANCELLED -> Result.failure(
                WorkerCancelledException(workerId, "Worker $workerId cancelled execution"),
            )
            // Only SUCCEEDED and PARTIAL_SUCCESS let a successful result through; every other
            // recorded status is turned into a failure.
            setOf(WorkerOutcomeStatus.SUCCEEDED, WorkerOutcomeStatus.PARTIAL_SUCCESS).contains(status) -> result
            else -> Result.failure(
                BuilderException("Worker $workerId ended in $status without a successful output barrier."),
            )
        }
        ScheduledWorkerOutcome(status, outcome)
    }
}
