/*
 * Runs one workflow from start to end inside a coroutine. It validates the workflow, checks the
 * control-flow plan digest against the prepared metadata, creates the run folders and a manifest
 * session, plans which workers run, and hands execution to the runner. Every outcome is reported
 * three ways: to the manifest session, as analytics events, and through the onState callback.
 * execute is the single entry point: it sends cancellation to cancelByUser and rethrows it, sends
 * any other throwable to failRun, and always releases the run folder afterwards. runSession and
 * runDirectory are set partway through executeRun, so the failure and cleanup paths touch the
 * session or folder only if the run got that far.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.analytics.AnalyticsBuckets
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsEventFactory
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.to
import com.quameren.desktop.analytics.RouteOutcome
import com.quameren.desktop.domain.logging.PersistedUiLogStore
import com.quameren.desktop.domain.logging.UiLoggerContext
import com.quameren.desktop.domain.models.builder.WorkerRunStatus
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowExecutionState
import com.quameren.desktop.domain.usecases.builder.controlflow.ControlFlowValidator
import com.quameren.desktop.domain.usecases.builder.folder.FolderExecutionContext
import com.quameren.desktop.workerplugins.identity.WorkerIdResolver
import com.quameren.workerplugin.sdk.domain.WorkerActivitySnapshot
import java.io.File
import java.util.concurrent.CancellationException

/**
 * Holds the per-run state for a single workflow execution. runSession and runDirectory are never
 * reset, so a second execute call on the same instance would see the first run's values until
 * executeRun overwrites them.
 */
internal class WorkflowRunCoroutine(
    private val runner: WorkflowRunner,
    private val runBaseDir: File,
    private val logContext: UiLoggerContext,
    private val workflow: Workflow,
    private val metadata: WorkflowRunMetadata?,
    private val onState: (WorkflowExecutionState) -> Unit,
    private val source: String,
    private val sourceLabel: String?,
    private val largeFanOutAcknowledged: Boolean
) {
    /**
     * Returns expected failures as Result.failure instead of throwing. CancellationException is
     * the only exception that escapes. kotlinx coroutine cancellation uses this same
     * java.util.concurrent type, so coroutine cancellation is caught here too.
     */
    suspend fun execute(): Result<Unit> {
        val startedAt = System.currentTimeMillis()
        // Falls back to a fresh tracker when the runner has none, and reset clears any statuses
        // left by an earlier run before events are published again.
        val statusTracker = runner.statusTracker ?: WorkerStatusTracker()
        val runStore = WorkflowRunStore2(runBaseDir)
        statusTracker.reset()
        runner.logger.info { "Executing workflow: ${workflow.name}" }
        logContext.logger.info("Executing workflow: ${workflow.name}")
        return try {
            // executeRun reports validation, planning and worker failures as Result values itself,
            // so only unexpected throws reach the catch blocks below.
            executeRun(statusTracker, runStore, startedAt)
        } catch (error: CancellationException) {
            // The manifest and UI are updated first, and then the cancellation is rethrown so it
            // still reaches the caller's coroutine scope as structured concurrency requires.
            cancelByUser(startedAt)
            throw error
        } catch (error: Throwable) {
            // Catches every other Throwable, including Errors, and turns it into a failed Result.
            failRun(error, startedAt)
        } finally {
            // Runs on every path, but releaseRunFolder returns at once if no run directory was
            // ever created.
            releaseRunFolder()
        }
    }
    /**
     * Stays null until the manifest session exists, so failRun and cancelByUser skip all manifest
     * updates for errors that happen earlier.
     */
    private var runSession: WorkflowRunManifestStore? = null
    /**
     * Stays null until run folders exist; the analytics run id in failRun, failRunWithError and
     * cancelByUser is null for earlier failures.
     */
    private var runDirectory: File? = null
    private suspend fun executeRun(
        statusTracker: WorkerStatusTracker,
        runStore: WorkflowRunStore2,
        startedAt: Long
    ): Result<Unit> {
        // On a validation failure no folder or manifest exists yet, so the run id is reported as
        // null and the method returns before anything is created on disk.
        runner.validateWorkflow(workflow, baseDir = runBaseDir).onFailure { error ->
            runner.logger.error { "Workflow validation failed: ${error.message}" }
            // The control-flow validator is run again here only to send a more specific analytics
            // event when the workflow has controls and they are invalid.
            if (workflow.controls.isNotEmpty()) {
                val controlValidation = ControlFlowValidator(runner.workerTypeRegistry).validate(workflow)
                if (!controlValidation.isValid) {
                    runner.analytics.track(
                        AnalyticsEvent.CONTROL_FLOW_VALIDATION_FAILED,
                        AnalyticsEventFactory.create(
                            workflow = workflow,
                            outcome = RouteOutcome.VALIDATION_FAILED
                        )
                    )
                }
            }
            runner.analytics.track(
                AnalyticsEvent.WORKFLOW_RUN_FAILED,
                AnalyticsBuckets.workflowDimensions(workflow) + mapOf(
                    AnalyticsKey.SOURCE to source,
                    AnalyticsKey.WORKFLOW_RUN_ID to null,
                    AnalyticsKey.ERROR_CATEGORY to "validation",
                    AnalyticsKey.ERROR_TYPE to error::class.simpleName,
                    AnalyticsKey.ERROR_MESSAGE_SANITIZED to error.message,
                    AnalyticsKey.FAILED_STAGE to "validate",
                    AnalyticsKey.DURATION_BUCKET to startedAt.durationBucket()
                )
            )
            // Uses a fixed fallback message when the validation error carries none.
            onState(WorkflowExecutionState.Failed(error.message ?: "Validation failed"))
            return Result.failure(error)
        }
        // Validation has passed at this point, and this plan's digest serves both the mismatch
        // check below and the manifest record.
        val controlPlan = ControlFlowValidator(runner.workerTypeRegistry).validate(workflow)
        // This check is made only when the metadata carries a digest from when the run was
        // prepared. A changed control set fails the run before any folder is created, while null
        // metadata or a null digest skips the check.
        metadata?.controlFlowPlanDigest?.let { expected ->
            if (expected != controlPlan.digest) {
                val error = BuilderException("CONTROL_PLAN_MISMATCH: workflow controls changed after this run was prepared.")
                onState(WorkflowExecutionState.Failed(requireNotNull(error.message)))
                return Result.failure(error)
            }
        }
        // From here runDirectory is set, so releaseRunFolder will unregister the log file and
        // clean empty work dirs for this run.
        val runFolders = runStore.createRun(workflow)
        runDirectory = runFolders.runDir
        // This registration is undone by unregisterLogFile in releaseRunFolder, which uses the
        // same workflow id, directory and request id.
        PersistedUiLogStore.registerLogFile(workflow.id, runFolders.runDir, metadata?.runRequestId)
        runner.logger.info { "Created new run at: ${runFolders.runDir.absolutePath}" }
        logContext.logger.info("Created new run at: ${runFolders.runDir.absolutePath}")
        runStore.prepareOutputFolders(runFolders.runDir, workflow)
        val workerStates = runner.workerStateStore.initialStates(workflow, runFolders.stateDir)
        runner.logger.info { "Initialized states for ${workerStates.size} workers" }
        logContext.logger.info("Initialized states for ${workerStates.size} workers")
        // The digest is stored in the manifest only when the workflow has controls; otherwise it
        // is null.
        val session = runner.runStore.createRun(
            workflow,
            runFolders.runDir,
            runner.workerTypeRegistry,
            source = source,
            sourceLabel = sourceLabel,
            metadata = metadata,
            controlFlowPlanDigest = controlPlan.digest.takeIf { workflow.controls.isNotEmpty() }
        )
        // This is assigned before markRunning so that any throw after this point lets failRun or
        // cancelByUser cancel active workers and controls and set a final status.
        runSession = session
        logContext.logger.info("Created run manifest: ${session.manifestFile().absolutePath}")
        session.markRunning()
        onState(WorkflowExecutionState.RunStarted(runFolders.runDir.name, runFolders.runDir.absolutePath))
        runner.analytics.track(
            AnalyticsEvent.WORKFLOW_RUN_STARTED,
            AnalyticsBuckets.workflowDimensions(workflow) + mapOf(
                AnalyticsKey.WORKFLOW_RUN_ID to runFolders.runDir.name,
                AnalyticsKey.SOURCE to source
            )
        )
        runner.analytics.track(
            AnalyticsEvent.WORKFLOW_STRUCTURE_CAPTURED,
            AnalyticsBuckets.workflowStructure(workflow) + mapOf(
                AnalyticsKey.WORKFLOW_RUN_ID to runFolders.runDir.name,
                AnalyticsKey.TRIGGER to "workflow_run_started"
            )
        )
        // Sends one fingerprint event per distinct worker type, not per worker; three workers of
        // two types give two events. When the registry does not know a type, the ids and version
        // are taken directly from the workflow's worker entry.
        workflow.workers.distinctBy { it.workerTypeId }.forEach { worker ->
            val workerSource = if (WorkerIdResolver.isVendorWorker(worker.workerTypeId)) "vendor_catalog" else "user_built"
            runner.workerTypeRegistry.find(worker.workerTypeId)?.let { workerType ->
                runner.analytics.track(
                    AnalyticsEvent.WORKER_FINGERPRINT_CAPTURED,
                    AnalyticsBuckets.workerDimensions(workerType, workerSource) + mapOf(
                        AnalyticsKey.WORKFLOW_RUN_ID to runFolders.runDir.name,
                        AnalyticsKey.TRIGGER to "workflow_run_started"
                    )
                )
            } ?: runner.analytics.track(
                AnalyticsEvent.WORKER_FINGERPRINT_CAPTURED,
                mapOf(
                    AnalyticsKey.WORKER_TYPE_ID to worker.workerTypeId,
                    AnalyticsKey.WORKER_PLUGIN_ID to worker.workerPluginId,
                    AnalyticsKey.WORKER_VERSION to worker.workerVersion,
                    AnalyticsKey.WORKER_SOURCE to workerSource,
                    AnalyticsKey.WORKFLOW_RUN_ID to runFolders.runDir.name,
                    AnalyticsKey.TRIGGER to "workflow_run_started"
                )
            )
        }

        // The plan decides which workers and controls are skipped, which skipped workers reuse
        // pinned artifacts, and whether any blockers stop the run.
        val executionPlan = runner.planner.plan(workflow)
        // Skipped workers that are also in reusedWorkerIds are recorded as reused, and the rest as
        // skipped. For example, skipped {a, b} with reused {a} marks a as reused and b as skipped.
        executionPlan.skippedWorkerIds.forEach { workerId ->
            if (workerId in executionPlan.reusedWorkerIds) {
                session.reuseWorker(workerId, "Reused pinned artifact for run start")
                logContext.logger.info(
                    "Reusing pinned artifact for skipped worker ${workerId}.",
                    mapOf(AnalyticsKey.WORKER_ID to workerId)
                )
            } else {
                session.skipWorker(workerId, "Skipped by run start")
            }
        }
        executionPlan.skippedControlIds.forEach { controlId ->
            session.markControlNotSelected(controlId, "Skipped by run start")
        }

        // The run executes only when nothing blocks it; the blocked path follows after this block.
        if (!executionPlan.hasBlockers) {
            // Restricts the workflow to the part of it the plan allows to execute.
            val executableWorkflow = executionPlan.restrictWorkflow(workflow)
            val executableControlPlan = controlPlan.takeIf { workflow.controls.isNotEmpty() }
            // Narrow the control plan to the part of the workflow that this run actually executes.
            val restrictedControlPlan = executableControlPlan?.let { runner.restrictControlPlan(it, executionPlan) }
            val runId = runFolders.runDir.name
            // Worker activity is written to the manifest and also forwarded to the UI. Progress is
            // only debug-logged. Executor overrides default to an empty map when the metadata has
            // no leased executors.
            val folderExecutionContext = FolderExecutionContext(
                workspaceDir = runFolders.runDir,
                projectRoot = runBaseDir,
                eventBus = statusTracker,
                stateManager = runner.workerStateStore,
                onProgress = ::logProgress,
                onWorkerActivity = { workerId, activity ->
                    forwardWorkerActivity(session, workerId, activity)
                },
                runId = runId,
                schedulerOwnsDependencies = true,
                largeFanOutAcknowledged = largeFanOutAcknowledged,
                trigger = metadata?.triggerExecutionContext,
                executorOverrides = metadata?.leasedExecutors ?: emptyMap()
            )
            // Returns one Result per executed unit. Failures arrive as failed Results and are
            // classified below rather than thrown.
            val results = runner.runWorkers(
                executableWorkflow,
                executionPlan,
                workerStates,
                folderExecutionContext,
                onState,
                runStore,
                session,
                logContext,
                runId,
                restrictedControlPlan
            )

            // A worker cancellation counts as a run cancellation only when no other failure
            // exists. With results [cancelled, IOException], the IOException wins and the run is
            // marked failed.
            if (results.any { it.isFailure }) {
                val failures = results.mapNotNull { it.exceptionOrNull() }
                val cancelled = failures.filterIsInstance<WorkerCancelledException>().firstOrNull()
                val failure = failures.firstOrNull { it !is WorkerCancelledException }
                if (failure == null && cancelled != null) {
                    val reason = cancelled.message ?: "Worker cancelled execution"
                    runner.logger.info { "Workflow execution cancelled by worker: $reason" }
                    logContext.logger.warn("Workflow execution cancelled: $reason")
                    session.cancelRun(reason)
                    runner.analytics.track(
                        AnalyticsEvent.WORKFLOW_RUN_CANCELLED,
                        AnalyticsBuckets.workflowDimensions(workflow) + mapOf(
                            AnalyticsKey.SOURCE to source,
                            AnalyticsKey.WORKFLOW_RUN_ID to runFolders.runDir.name,
                            AnalyticsKey.DURATION_BUCKET to startedAt.durationBucket()
                        )
                    )
                    onState(WorkflowExecutionState.Failed(reason))
                    return Result.failure(cancelled)
                }
                // Any error other than a worker cancellation fails the run through
                // failRunWithError, which marks the manifest failed.
                return failRunWithError(failure ?: Exception("Workflow execution failed"), session, startedAt)
            }

            // The coordinator may already have closed this run as timed out or hung.
            if (runner.handleRunStatus(session, metadata)) {
                // This exception is caught in execute and goes down the cancelByUser path, which
                // cancels active workers and controls before it is rethrown to the caller.
                throw CancellationException("The coordinator already contained this run as timed out or hung.")
            }
            // Partial success is read from the manifest's worker states after the run, not from
            // the Results returned by runWorkers.
            val partialWorkers = session.manifest().workerStates.filter { it.status == WorkerRunStatus.PARTIAL_SUCCESS }
            // Both branches send the same completion event; only the manifest's final status
            // differs.
            if (partialWorkers.isEmpty()) {
                session.markSucceeded()
                runner.analytics.track(
                    AnalyticsEvent.WORKFLOW_RUN_COMPLETED,
                    AnalyticsBuckets.workflowDimensions(workflow) + mapOf(
                        AnalyticsKey.WORKFLOW_RUN_ID to runFolders.runDir.name,
                        AnalyticsKey.DURATION_BUCKET to startedAt.durationBucket(),
                        AnalyticsKey.SOURCE to source
                    )
                )
            } else {
                session.markPartialSuccess()
                runner.analytics.track(
                    AnalyticsEvent.WORKFLOW_RUN_COMPLETED,
                    AnalyticsBuckets.workflowDimensions(workflow) + mapOf(
                        AnalyticsKey.WORKFLOW_RUN_ID to runFolders.runDir.name,
                        AnalyticsKey.DURATION_BUCKET to startedAt.durationBucket(),
                        AnalyticsKey.SOURCE to source
                    )
                )
            }
            // The UI gets the same Completed state for full and partial success; the warning count
            // appears only in the logs and the manifest.
            onState(WorkflowExecutionState.Completed("all"))
            if (partialWorkers.isEmpty()) {
                runner.logger.info { "Workflow execution completed" }
                logContext.logger.debug("Workflow execution completed")
            } else {
                val warning = "Workflow completed with warnings in ${partialWorkers.size} worker(s)."
                runner.logger.warn { warning }
                logContext.logger.warn(warning)
            }
            return Result.success(Unit)
        }
        // On the blocked path, each blocker is recorded against its worker, together with its
        // input availability, before the run is failed.
        executionPlan.blockers.forEach { blocker ->
            session.blockWorker(blocker.workerId, blocker.reason, blocker.inputAvailability)
        }
        // For example, blockers (w1, "missing input") and (w2, "no file") give "Workflow run plan
        // is blocked: w1: missing input; w2: no file".
        val message = executionPlan.blockers.joinToString(
            prefix = "Workflow run plan is blocked: ",
            separator = "; "
        ) { "${it.workerId}: ${it.reason}" }
        runner.logger.warn { message }
        logContext.logger.warn(message)
        session.markFailed(message)
        runner.analytics.track(
            AnalyticsEvent.WORKFLOW_RUN_FAILED,
            AnalyticsBuckets.workflowDimensions(workflow) + mapOf(
                AnalyticsKey.SOURCE to source,
                AnalyticsKey.WORKFLOW_RUN_ID to runFolders.runDir.name,
                AnalyticsKey.ERROR_CATEGORY to "planning",
                AnalyticsKey.ERROR_TYPE to "WorkflowExecutionPlanBlocked",
                AnalyticsKey.ERROR_MESSAGE_SANITIZED to message,
                AnalyticsKey.FAILED_STAGE to "plan",
                AnalyticsKey.DURATION_BUCKET to startedAt.durationBucket()
            )
        )
        onState(WorkflowExecutionState.Failed(message))
        return Result.failure(BuilderException(message))
    }
    /**
     * Fails a run that already has a manifest session. The message falls back from the trimmed
     * error message to the class name and then to a generic text. An IllegalStateException whose
     * message is blank becomes "IllegalStateException without an error detail". Analytics still
     * receives the raw error.message.
     */
    private fun failRunWithError(
        error: Throwable,
        session: WorkflowRunManifestStore,
        startedAt: Long
    ): Result<Unit> {
        val errorMessage = error.message?.trim()?.takeIf { it.isNotEmpty() }
            ?: error::class.simpleName?.takeIf { it.isNotEmpty() }?.let { "$it without an error detail" }
            ?: "Workflow execution failed without an error detail"
        logContext.logger.error("Workflow execution failed: $errorMessage", error)
        session.markFailed(errorMessage)
        runner.analytics.track(
            AnalyticsEvent.WORKFLOW_RUN_FAILED,
            AnalyticsBuckets.workflowDimensions(workflow) + mapOf(
                AnalyticsKey.SOURCE to source,
                AnalyticsKey.WORKFLOW_RUN_ID to runDirectory?.name,
                AnalyticsKey.ERROR_CATEGORY to "runtime",
                AnalyticsKey.ERROR_TYPE to error::class.simpleName,
                AnalyticsKey.ERROR_MESSAGE_SANITIZED to error.message,
                AnalyticsKey.FAILED_STAGE to "run",
                AnalyticsKey.DURATION_BUCKET to startedAt.durationBucket()
            )
        )
        onState(WorkflowExecutionState.Failed(errorMessage))
        return Result.failure(error)
    }
    /**
     * Handles unexpected throws from execute. The session can still be null here if the throw came
     * before the manifest was created, and in that case only logs, analytics and onState are
     * updated.
     */
    private fun failRun(error: Throwable, startedAt: Long): Result<Unit> {
        // For example, IOException("disk full") gives "IOException: disk full", and a null message
        // gives "IOException: Unknown error".
        val errorMessage = "${error::class.simpleName}: ${error.message ?: "Unknown error"}"
        runner.logger.error(error) { "Workflow execution failed: $errorMessage" }
        // Throwables that are not Exceptions, such as Errors, are logged here without the
        // throwable attached, because the safe cast yields null.
        logContext.logger.error("Workflow execution failed: $errorMessage", error as? Exception)
        runSession?.let { session ->
            session.cancelActiveWorkers("Workflow execution stopped after an error")
            session.cancelControls("Workflow execution stopped after an error")
            // The run is marked failed only when handleRunStatus returns false, so a status
            // already set through it is left in place.
            if (!runner.handleRunStatus(session, metadata)) session.markFailed(errorMessage)
        }
        runner.analytics.track(
            AnalyticsEvent.WORKFLOW_RUN_FAILED,
            AnalyticsBuckets.workflowDimensions(workflow) + mapOf(
                AnalyticsKey.SOURCE to source,
                AnalyticsKey.WORKFLOW_RUN_ID to runDirectory?.name,
                AnalyticsKey.ERROR_CATEGORY to "runtime",
                AnalyticsKey.ERROR_TYPE to error::class.simpleName,
                AnalyticsKey.ERROR_MESSAGE_SANITIZED to errorMessage,
                AnalyticsKey.FAILED_STAGE to "run",
                AnalyticsKey.DURATION_BUCKET to startedAt.durationBucket()
            )
        )
        onState(WorkflowExecutionState.Failed(errorMessage))
        // A non-Exception Throwable is wrapped in a RuntimeException that keeps the original as
        // its cause, so the Result always holds an Exception.
        return Result.failure(error as? Exception ?: RuntimeException(errorMessage, error))
    }
    /**
     * Unlike the failure paths, this resets the UI to NotStarted instead of reporting Failed.
     */
    private fun cancelByUser(startedAt: Long) {
        runner.logger.info { "Workflow execution cancelled by user" }
        logContext.logger.warn("Workflow execution cancelled by user")
        runSession?.let { session ->
            session.cancelActiveWorkers("Workflow execution cancelled")
            session.cancelControls("Workflow execution cancelled")
            // The run is cancelled only when handleRunStatus returns false, which mirrors the
            // markFailed guard in failRun.
            if (!runner.handleRunStatus(session, metadata)) session.cancelRun()
        }
        runner.analytics.track(
            AnalyticsEvent.WORKFLOW_RUN_CANCELLED,
            AnalyticsBuckets.workflowDimensions(workflow) + mapOf(
                AnalyticsKey.SOURCE to source,
                AnalyticsKey.WORKFLOW_RUN_ID to runDirectory?.name,
                AnalyticsKey.DURATION_BUCKET to startedAt.durationBucket()
            )
        )
        onState(WorkflowExecutionState.NotStarted)
    }
    /**
     * The local val shadows the field so the null check yields a non-null File.
     */
    private fun releaseRunFolder() {
        val runDirectory = runDirectory ?: return
        PersistedUiLogStore.unregisterLogFile(workflow.id, runDirectory, metadata?.runRequestId)
        // runCatching keeps a cleanup error from replacing the Result or the rethrown cancellation
        // coming out of execute's finally block.
        runCatching { WorkflowRunStore2.cleanEmptyWorkDirs(runDirectory) }
    }
    private fun logProgress(completed: Int, total: Int) {
        runner.logger.debug {
            "Progress: $completed/$total"
        }
    }
    /**
     * The activity is stored in the manifest first and only then sent to the UI, so the persisted
     * state is never behind what the UI was shown.
     */
    private fun forwardWorkerActivity(
        session: WorkflowRunManifestStore,
        workerId: String,
        activity: WorkerActivitySnapshot
    ) {
        session.setWorkerActivity(workerId, activity)
        onState(WorkflowExecutionState.WorkerActivityChanged(workerId, activity))
    }
    /**
     * The receiver is the start timestamp. For example, a start of 1_000 and a current time of
     * 4_500 pass 3_500 ms to AnalyticsBuckets.duration.
     */
    private fun Long.durationBucket(): String = AnalyticsBuckets.duration(System.currentTimeMillis() - this)
}
