/*
 * Admits, queues and runs workflow runs per project, tracking each run's status from QUEUED to a
 * finished status. launchRun checks intake, project deletion, the one-run-per-workflow rule and
 * the interactive queue limit, then registers a TaskRecord. It then launches a coroutine that
 * waits for a concurrency permit before calling startRun or retryRun. Those bodies prepare the
 * workflow under a database lease, lease its workers, start a watchdog and hand execution to
 * WorkflowRunner, whose state callbacks pass through handleExecutionState. Every status change
 * goes through applyRunState, which persists the snapshot and republishes the sorted list.
 * finishRun applies the first finished status only, completes the result and prunes old finished
 * tasks, while cancelRun and the watchdog share a grace-period check that can mark a run HUNG.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.analytics.AnalyticsBuckets
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.analytics.NoopAnalytics
import com.quameren.desktop.automation.AppWindowManager
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.logging.UiLoggerContext
import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.desktop.domain.models.builder.RunSource
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowExecutionState
import com.quameren.desktop.domain.models.builder.WorkflowRunStatus
import com.quameren.desktop.domain.preferences.PinnedArtifactContext
import com.quameren.desktop.domain.repository.WorkflowRepository
import com.quameren.desktop.domain.usecases.builder.itemization.FanOutPolicyCodec
import com.quameren.desktop.domain.usecases.builder.itemization.ItemizationPlan
import com.quameren.desktop.domain.runtime.ExecutorLease
import com.quameren.desktop.domain.runtime.WorkerRuntimeManager
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.lifecycle.ResourceHandle
import com.quameren.desktop.lifecycle.SleepBlocker
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * The default scope uses a SupervisorJob, so one run coroutine failing does not cancel its
 * siblings or the watchdogs. clock drives every createdAt, updatedAt, startedAt and finishedAt
 * value. retryAction is invoked by prepareRun with the attempt index (0 or 1) after the workers
 * are leased and before the workflow is read again; the default does nothing. automation and
 * pluginManager may be null, which turns persistence and plugin loading into no-ops.
 */
class WorkflowRunCoordinator(
    private val databaseManager: ProjectDatabaseManager,
    private val planner: WorkerTypeRegistry,
    private val workerLeases: WorkerRuntimeManager,
    private val executor: WorkflowRunner,
    private val automation: AppWindowManager? = null,
    private val analytics: AnalyticsTracker = NoopAnalytics,
    private val resourceLeases: SleepBlocker = SleepBlocker.disabled,
    private val limits: WorkflowRunCoordinatorConfig = WorkflowRunCoordinatorConfig(),
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val retryAction: suspend (Int) -> Unit = {},
    private val pluginManager: WorkerPluginManager? = null,
) : AutoCloseable {
    // Output of prepareRun: the re-read workflow and pinned artifacts that matched the first read,
    // their preparation, and a worker lease that is still open. startRun owns that lease from here
    // on and closes it in its finally block.
    private data class CapturedRun(
        val workflow: Workflow,
        val pinnedArtifacts: List<PinnedArtifact>,
        val preparation: WorkflowRunPreparation,
        val runtimeLease: ExecutorLease,
        val largeFanOutAcknowledged: Boolean,
    )

    // Per-request record kept in tasksByRequest. lock serialises the check-then-set of the run
    // status among finishRun, cancelRun and the watchdog. terminalIntent records why the job was
    // cancelled, so the CancellationException handlers can choose TIMED_OUT instead of CANCELLED.
    // partialSuccessWarning, once set from an execution state, turns a successful result into
    // PARTIAL_SUCCESS.
    private data class TaskRecord(
        val state: MutableStateFlow<CoordinatedRunSnapshot>,
        val result: CompletableDeferred<Result<Unit>>,
        @JvmField val workflowKey: WorkflowKey,
        val lock: Any = Any(),
        @Volatile var job: Job? = null,
        @Volatile var watchdog: Job? = null,
        @Volatile var terminalIntent: CoordinatedRunStatus? = null,
        @Volatile var partialSuccessWarning: String? = null,
    )

    private val logger = KotlinLogging.logger {}
    // Bounds how many runs execute at once. The limit is raised to at least one because a
    // semaphore with zero or negative permits is rejected at construction.
    private val concurrency = Semaphore(limits.maxConcurrentWorkflowRuns.coerceAtLeast(1))
    // Read only at admission, so pausing intake leaves runs that are already queued or running
    // untouched.
    private val acceptingRuns = AtomicBoolean(true)
    // Counts interactive runs that have been admitted but do not yet hold a concurrency permit.
    // Scheduled runs are never counted, so RUN_QUEUE_FULL never rejects them.
    private val queuedCount = AtomicInteger(0)
    // Holds every admitted run by request ID, including finished ones until pruneFinishedTasks
    // drops them. putIfAbsent on this map is what detects duplicate request IDs.
    private val tasksByRequest = ConcurrentHashMap<String, TaskRecord>()
    // Replaced wholesale by publishSnapshots with the list ordered by createdAt, then by request
    // ID.
    private val mutableStates = MutableStateFlow<List<CoordinatedRunSnapshot>>(emptyList())
    val states: StateFlow<List<CoordinatedRunSnapshot>> = mutableStates.asStateFlow()
    // tryEmit never suspends. When subscribers lag and all 256 buffer slots are full, the event is
    // dropped rather than blocking the worker callback.
    private val mutableEvents = MutableSharedFlow<CoordinatedRunEvent>(extraBufferCapacity = 256)
    val events: SharedFlow<CoordinatedRunEvent> = mutableEvents.asSharedFlow()
    // Maps a workflow to the request ID that claimed it, from admission until the run coroutine's
    // finally block. Every removal passes the request ID as well, so only the owning request can
    // release the claim.
    private val activeWorkflows = ConcurrentHashMap<WorkflowKey, String>()
    // deletingProjects is a plain set; it is read and written only under deleteLock. This makes
    // launchRun's deletion check and claim atomic with beginProjectDeletion's active-run check and
    // add.
    private val deleteLock = Any()
    private val deletingProjects = mutableSetOf<String>()

    // Returns as soon as the run is queued. Any admission rejection is thrown synchronously from
    // here.
    fun startRun(
        request: RunRequest,
        workflow: Workflow,
        logContext: UiLoggerContext,
        onState: (WorkflowExecutionState) -> Unit = {},
    ): RunHandle = launchRun(request, workflow) { task ->
        startRun(task, logContext, onState)
    }

    // Re-runs selected items of an itemized run through retryRun instead of starting a full run.
    fun retryItems(
        request: RunRequest,
        workflow: Workflow,
        retry: ItemizationPlan.ItemRetryRequest,
        logContext: UiLoggerContext,
        onState: (WorkflowExecutionState) -> Unit,
    ): RunHandle {
        require(request.source == RunSource.ITEM_REDRIVE) {
            "Item retries require ITEM_REDRIVE source."
        }
        return launchRun(request, workflow) { task ->
            retryRun(task, workflow, retry, logContext, onState)
        }
    }

    // Admission runs in a fixed order: argument checks, intake, deletion and workflow claim, queue
    // limit, duplicate request, then persistence. Each rejection after the workflow claim undoes
    // the claim and the queue increment before throwing, so a rejected request leaves no trace
    // except its analytics event.
    private fun launchRun(
        request: RunRequest,
        workflow: Workflow,
        body: suspend (TaskRecord) -> Unit,
    ): RunHandle {
        // This require throws IllegalArgumentException before recordAdmission, so a mismatch
        // produces no admission event.
        require(request.workflowId == workflow.id) { "Run request and workflow IDs differ." }
        // Checked before anything is claimed, so this rejection needs no rollback.
        if (!acceptingRuns.get()) {
            recordAdmission(request, "REJECTED", "INTAKE_STOPPED")
            throw BuilderStateException(
                "INTAKE_STOPPED",
                "Ipek is shutting down and is not accepting new runs.",
            )
        }
        if (request.source == RunSource.SCHEDULE) {
            require(request.occurrenceId != null) {
                "Scheduled runs require a durable occurrence ID."
            }
        }
        // Canonicalising the root here means every snapshot, persisted record and run body sees
        // one spelling of the path. prepareRun compares the database lease's root against it.
        val normalized =
            request.copy(projectRoot = request.projectRoot.canonicalFile)
        val key = WorkflowKey(request.projectId, request.workflowId)
        // The deletion check and putIfAbsent share deleteLock. A deletion therefore cannot begin
        // between them, and beginProjectDeletion never misses a claim made here.
        val existing = synchronized(deleteLock) {
            if (request.projectId in deletingProjects) {
                recordAdmission(request, "REJECTED", "PROJECT_DELETING")
                throw BuilderStateException(
                    "PROJECT_DELETING",
                    "Project '${request.projectId}' is being deleted and cannot start another run.",
                )
            }
            activeWorkflows.putIfAbsent(key, request.runRequestId)
        }
        // A non-null value is the request ID that already holds the workflow. Resubmitting the
        // same request ID while its run is still active lands here as WORKFLOW_ALREADY_ACTIVE, not
        // as DUPLICATE_RUN_REQUEST.
        if (existing != null) {
            recordAdmission(request, "REJECTED", "WORKFLOW_ALREADY_ACTIVE")
            throw BuilderStateException(
                "WORKFLOW_ALREADY_ACTIVE",
                "Workflow '${workflow.name}' already has an active or queued run " +
                    "($existing).",
            )
        }
        // The counter is incremented first and then compared. With a limit of 3 and 3 runs queued,
        // it becomes 4, which exceeds 3, so it is decremented back and the workflow claim
        // released. The && short-circuits, so scheduled runs never touch the counter.
        if (request.source != RunSource.SCHEDULE &&
            queuedCount.incrementAndGet() > limits.maxQueuedInteractiveRuns
        ) {
            queuedCount.decrementAndGet()
            activeWorkflows.remove(key, request.runRequestId)
            recordAdmission(request, "REJECTED", "RUN_QUEUE_FULL")
            throw BuilderStateException(
                "RUN_QUEUE_FULL",
                "The workflow run queue is full. Try again after another run finishes.",
            )
        }

        val createdAt = clock()
        val state =
            CoordinatedRunSnapshot(
                request = normalized,
                status = CoordinatedRunStatus.QUEUED,
                createdAt = createdAt,
                updatedAt = createdAt,
            )
        val task =
            TaskRecord(
                state = MutableStateFlow(state),
                result = CompletableDeferred(),
                workflowKey = key,
                lock = Any(),
            )
        // A request ID can still be present after its workflow claim was released, for example a
        // finished run that has not been pruned yet. The rollback mirrors the steps taken since
        // the claim.
        if (tasksByRequest.putIfAbsent(request.runRequestId, task) != null) {
            if (request.source != RunSource.SCHEDULE) queuedCount.decrementAndGet()
            activeWorkflows.remove(key, request.runRequestId)
            recordAdmission(request, "REJECTED", "DUPLICATE_RUN_REQUEST")
            throw BuilderStateException(
                "DUPLICATE_RUN_REQUEST",
                "A workflow run already exists for request '${request.runRequestId}'.",
            )
        }
        // The QUEUED snapshot is published before persisting. If persisting throws, the task is
        // removed and the list is published again, so observers may briefly see a run that is then
        // withdrawn.
        publishSnapshots()
        try {
            // Unlike later status changes, which go through persistSafely, a failure here rejects
            // the run.
            persistToAutomation(state)
        } catch (throwable: Throwable) {
            tasksByRequest.remove(request.runRequestId, task)
            publishSnapshots()
            if (request.source != RunSource.SCHEDULE) queuedCount.decrementAndGet()
            activeWorkflows.remove(key, request.runRequestId)
            recordAdmission(request, "REJECTED", "RUN_TASK_PERSIST_FAILED")
            throw BuilderStateException(
                "RUN_TASK_PERSIST_FAILED",
                "Ipek could not persist the workflow task safely: ${throwable.message}",
            )
        }
        recordAdmission(normalized, "QUEUED", null)

        // Runs the body once a concurrency permit is free. concurrencySlotHeld records whether
        // acquire returned, so the finally block releases only a permit actually held and adjusts
        // queuedCount exactly once per interactive run.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            var concurrencySlotHeld = false
            try {
                // A cancellation while waiting here throws before the flag is set, which the
                // finally block relies on.
                concurrency.acquire()
                concurrencySlotHeld = true
                if (request.source != RunSource.SCHEDULE) {
                    // The run leaves the queue when it gets a permit; the floor of zero keeps the
                    // counter from going negative.
                    queuedCount.updateAndGet { (it - 1).coerceAtLeast(0) }
                }
                body(task)
            } catch (exception: CancellationException) {
                // This handler covers cancellation before the body ran, such as a cancelRun or
                // close while still queued. In that case the run moves from QUEUED straight to
                // CANCELLED, or to TIMED_OUT when that intent is recorded.
                val status = task.terminalIntent ?: CoordinatedRunStatus.CANCELLED
                if (!task.state.value.status.isFinished) {
                    finishRun(
                        task = task,
                        status = status,
                        message = exception.message,
                        reasonCode = RunStatusCodes.runStatusCode(status),
                        result = Result.failure(exception),
                    )
                }
            } finally {
                // A run cancelled while still waiting for a permit leaves the queue here instead
                // of at acquisition.
                if (!concurrencySlotHeld && request.source != RunSource.SCHEDULE) {
                    queuedCount.updateAndGet { (it - 1).coerceAtLeast(0) }
                }
                if (concurrencySlotHeld) concurrency.release()
                // Releases the workflow so a new run of it can be admitted. The request ID
                // argument leaves a claim by a different request untouched.
                activeWorkflows.remove(key, request.runRequestId)
                // Stops the watchdog so a finished run cannot be timed out later.
                task.watchdog?.cancel()
            }
        }
        job.start()
        task.job = job
        // Callers follow the run through the read-only state flow and wait for its outcome on
        // completion.
        return RunHandle(
            runId = request.runRequestId,
            stateFlow = task.state.asStateFlow(),
            completion = task.result,
        )
    }

    // Drives a full run through PREPARING, STARTING, RUNNING (set by handleExecutionState on
    // RunStarted) and a finished status. A status already finished by cancellation, timeout or the
    // hung check is never overwritten. Both leases are closed in the finally block on every path.
    private suspend fun startRun(
        task: TaskRecord,
        logContext: UiLoggerContext,
        onState: (WorkflowExecutionState) -> Unit,
    ) {
        val request = task.state.value.request
        var resourceLease: ResourceHandle? = null
        var capturedRun: CapturedRun? = null
        try {
            applyRunState(task, CoordinatedRunStatus.PREPARING)
            // prepareRun returns with the worker lease open. Storing it in capturedRun immediately
            // lets the finally block close it even if a later step throws.
            val captured = prepareRun(request)
            capturedRun = captured
            applyRunState(
                task = task,
                status = CoordinatedRunStatus.STARTING,
                workflowRevision = captured.preparation.specification.workflowRevision,
                runSpecHash = captured.preparation.specification.runSpecHash,
            )
            // terminalStatusOverride lets the runner learn, while it is winding down, that the
            // coordinator has already moved the run to TIMED_OUT or HUNG.
            val metadata = WorkflowRunMetadata(
                projectId = request.projectId,
                runRequestId = request.runRequestId,
                source = request.source,
                workflowRevision = captured.preparation.specification.workflowRevision,
                runSpecHash = captured.preparation.specification.runSpecHash,
                controlFlowPlanDigest = captured.preparation.specification.controlFlowPlanDigest,
                scheduleId = request.scheduleId,
                occurrenceId = request.occurrenceId,
                triggerContextJson = request.triggerContextJson,
                timezoneRulesVersion = request.timezoneRulesVersion,
                triggerExecutionContext = request.triggerExecutionContext,
                leasedExecutors = captured.runtimeLease.executors,
                terminalStatusOverride = { watchdogStatus(task) },
            )
            // The resource lease is taken only after preparation, so a run blocked during
            // preparation never holds it.
            resourceLease = resourceLeases.acquire()
            // The watchdog starts here, so its limit covers execution only, not queue wait or
            // preparation.
            startWatchdog(task)
            val result = runWithCoordinator(task, captured, logContext, onState, metadata)
            // If a timeout, cancellation or hung check has already finished the run, the runner's
            // result is discarded.
            if (!task.state.value.status.isFinished) {
                if (result.isSuccess) {
                    completeRun(task, result)
                } else {
                    val error = result.exceptionOrNull()
                    finishRun(
                        task = task,
                        status = CoordinatedRunStatus.FAILED,
                        message = error?.message,
                        reasonCode = error?.let(RunStatusCodes::failureCode),
                        result = result,
                    )
                }
            }
        } catch (exception: CancellationException) {
            // Reached when cancelRun or the watchdog cancels the job. terminalIntent tells the two
            // apart.
            val status = task.terminalIntent ?: CoordinatedRunStatus.CANCELLED
            if (!task.state.value.status.isFinished) {
                finishRun(
                    task = task,
                    status = status,
                    message = exception.message,
                    reasonCode = RunStatusCodes.runStatusCode(status),
                    result = Result.failure(exception),
                )
            }
        } catch (exception: BuilderStateException) {
            // Coordinator-level refusals, such as a validation failure or a stale prepared run,
            // end as BLOCKED with the exception's stage as the reason code.
            finishRun(
                task = task,
                status = CoordinatedRunStatus.BLOCKED,
                message = exception.message,
                reasonCode = exception.stage,
                result = Result.failure(exception),
            )
        } catch (throwable: Throwable) {
            // Any other error, including the IllegalArgumentException from prepareRun's project
            // root check, ends as FAILED with COORDINATOR_FAILED.
            finishRun(
                task = task,
                status = CoordinatedRunStatus.FAILED,
                message = throwable.message,
                reasonCode = "COORDINATOR_FAILED",
                result = Result.failure(throwable),
            )
        } finally {
            resourceLease?.close()
            capturedRun?.runtimeLease?.close()
            // If the state shows a finished status but the result deferred was never completed, it
            // is completed with a failure. This keeps callers waiting on the handle from waiting
            // forever.
            if (!task.result.isCompleted && task.state.value.status.isFinished) {
                task.result.complete(
                    Result.failure(
                        IllegalStateException(task.state.value.message ?: task.state.value.status.name),
                    ),
                )
            }
        }
    }

    // Item retry path. It differs from startRun in four ways: it rejects a workflow whose revision
    // changed since the caller reviewed the retry plan, and it prepares only once with no
    // confirming re-read. It also leases only the retried item's worker type, and it reports every
    // runner failure with the fixed reason RUN_FAILED.
    private suspend fun retryRun(
        task: TaskRecord,
        workflow: Workflow,
        retry: ItemizationPlan.ItemRetryRequest,
        logContext: UiLoggerContext,
        onState: (WorkflowExecutionState) -> Unit,
    ) {
        val request = task.state.value.request
        var resourceLease: ResourceHandle? = null
        var runtimeLease: ExecutorLease? = null
        try {
            applyRunState(task, CoordinatedRunStatus.PREPARING)
            // The database lease closes when use exits. The worker lease taken inside the block
            // leaves it through the Triple and is closed by this method's finally block.
            val (currentWorkflow, preparation, leased) = databaseManager.acquireExisting(
                request.projectId,
                request.projectRoot,
            ).use { lease ->
                val (latestWorkflow, pinnedArtifacts) = lease.withConsistentRead { repository ->
                    resolveRetryWorkflow(request, repository)
                }
                // Compares against the workflow the caller supplied. Any edit after the retry plan
                // was built blocks the retry.
                if (latestWorkflow.revisionKey != workflow.revisionKey) {
                    throw BuilderStateException(
                        "ITEM_REDRIVE_STALE",
                        "The workflow changed after the retry plan was reviewed. " +
                            "Review the failed items again.",
                    )
                }
                val latestPreparation = RunPreparer(planner).prepare(
                    latestWorkflow,
                    request.projectRoot,
                    pinnedArtifacts,
                )
                // Only the worker type named in the retry request is leased.
                val latestLease = workerLeases.acquire(listOf(retry.worker.workerTypeId))
                Triple(latestWorkflow, latestPreparation, latestLease)
            }
            runtimeLease = leased
            applyRunState(
                task = task,
                status = CoordinatedRunStatus.STARTING,
                workflowRevision = preparation.specification.workflowRevision,
                runSpecHash = preparation.specification.runSpecHash,
            )
            val metadata = WorkflowRunMetadata(
                projectId = request.projectId,
                runRequestId = request.runRequestId,
                source = RunSource.ITEM_REDRIVE,
                workflowRevision = preparation.specification.workflowRevision,
                runSpecHash = preparation.specification.runSpecHash,
                controlFlowPlanDigest = preparation.specification.controlFlowPlanDigest,
                leasedExecutors = leased.executors,
                terminalStatusOverride = { watchdogStatus(task) },
            )
            resourceLease = resourceLeases.acquire()
            startWatchdog(task)
            // Runs outside PinnedArtifactContext, unlike runWithCoordinator. The pinned artifacts
            // read above are used only for preparation.
            val result = executor.runItemizedWorkflow(
                currentWorkflow,
                request.projectRoot,
                retry,
                logContext.withScope(request.runRequestId, request.projectId),
                trackedStateListener(task, onState),
                RunStatusCodes.runSourceLabel(RunSource.ITEM_REDRIVE),
                metadata,
            )
            if (!task.state.value.status.isFinished) {
                if (result.isSuccess) {
                    completeRun(task, result)
                } else {
                    // Failures get the fixed reason RUN_FAILED rather than a code mapped from the
                    // exception, as startRun does.
                    finishRun(
                        task = task,
                        status = CoordinatedRunStatus.FAILED,
                        message = result.exceptionOrNull()?.message,
                        reasonCode = "RUN_FAILED",
                        result = result,
                    )
                }
            }
        } catch (exception: CancellationException) {
            // Same cancellation handling as startRun: terminalIntent picks TIMED_OUT over
            // CANCELLED.
            val status = task.terminalIntent ?: CoordinatedRunStatus.CANCELLED
            if (!task.state.value.status.isFinished) {
                finishRun(
                    task = task,
                    status = status,
                    message = exception.message,
                    reasonCode = RunStatusCodes.runStatusCode(status),
                    result = Result.failure(exception),
                )
            }
        } catch (exception: BuilderStateException) {
            finishRun(
                task = task,
                status = CoordinatedRunStatus.BLOCKED,
                message = exception.message,
                reasonCode = exception.stage,
                result = Result.failure(exception),
            )
        } catch (throwable: Throwable) {
            finishRun(
                task = task,
                status = CoordinatedRunStatus.FAILED,
                message = throwable.message,
                reasonCode = "COORDINATOR_FAILED",
                result = Result.failure(throwable),
            )
        } finally {
            resourceLease?.close()
            runtimeLease?.close()
            // Same safeguard as in startRun for a finished status without a completed result.
            if (!task.result.isCompleted && task.state.value.status.isFinished) {
                task.result.complete(
                    Result.failure(
                        IllegalStateException(task.state.value.message ?: task.state.value.status.name),
                    ),
                )
            }
        }
    }

    // Reads the workflow and its pinned artifacts, loads the plugins, then prepares and validates
    // it, and leases its workers. It then reads and prepares again to confirm nothing changed
    // meanwhile. use and repeat are inline, so return CapturedRun returns from prepareRun itself
    // with the database lease closed and the worker lease still open. Every other exit after
    // leasing closes the worker lease first.
    private suspend fun prepareRun(request: RunRequest): CapturedRun {
        // A project root different from the canonical requested root fails the require, which
        // startRun reports as COORDINATOR_FAILED.
        return databaseManager.acquireExisting(request.projectId, request.projectRoot).use { lease ->
            require(lease.projectRoot == request.projectRoot.canonicalFile) {
                "Project root changed during run preparation."
            }
            var snapshot = lease.withConsistentRead { repository ->
                val workflow = repository.findWorkflow(request.workflowId)
                    ?: throw BuilderStateException(
                        "WORKFLOW_NOT_FOUND",
                        "The workflow no longer exists in the saved project.",
                    )
                workflow to repository.findPinnedArtifacts(workflow.id)
            }
            // Installed versions load on demand, so a run after a start finds its workers registered.
            snapshot.first.workers.forEach { pluginManager?.getOrLoadPlugin(it.workerTypeId) }
            // After leasing the workers the workflow is read again; a change in between is retried once.
            repeat(2) { attempt ->
                val (workflow, pinnedArtifacts) = snapshot
                // On the second attempt, snapshot holds the confirming read from the first
                // attempt, so the workflow is prepared and validated again in its new form.
                val preparation = RunPreparer(planner).prepare(workflow, request.projectRoot, pinnedArtifacts)
                midWorkflowStartError(request, workflow, preparation)?.let { throw it }
                // Only the first validation error is reported.
                preparation.inspection.validation.errors.firstOrNull()?.let { issue ->
                    throw BuilderStateException(
                        "WORKFLOW_VALIDATION_FAILED",
                        "Workflow cannot start: ${issue.message}",
                    )
                }
                // A null expected hash or revision skips the corresponding check. A hash differing
                // from the one the caller prepared against blocks the run as PREPARED_RUN_STALE.
                request.expectedRunSpecHash?.let { expected ->
                    if (expected != preparation.specification.runSpecHash) {
                        throw BuilderStateException(
                            "PREPARED_RUN_STALE",
                            "The prepared run became stale. Review the current workflow and inputs before starting it.",
                        )
                    }
                }
                request.expectedWorkflowRevision?.let { expected ->
                    if (expected != preparation.specification.workflowRevision) {
                        throw BuilderStateException(
                            "WORKFLOW_REVISION_STALE",
                            "The workflow changed before the scheduled run could start.",
                        )
                    }
                }
                // From here on the worker lease is open, so every throw below closes it first.
                val runtimeLease = workerLeases.acquire(workflow.workers.map { it.workerTypeId })
                val confirmedSnapshot = try {
                    // Hook invoked between leasing and re-reading, with the attempt index. An
                    // exception from it closes the lease and propagates.
                    retryAction(attempt)
                    lease.withConsistentRead { repository ->
                        val confirmedWorkflow = repository.findWorkflow(request.workflowId)
                            ?: throw BuilderStateException(
                                "WORKFLOW_NOT_FOUND",
                                "The workflow was deleted during preparation.",
                            )
                        confirmedWorkflow to repository.findPinnedArtifacts(confirmedWorkflow.id)
                    }
                } catch (throwable: Throwable) {
                    runtimeLease.close()
                    throw throwable
                }
                val (confirmedWorkflow, confirmedArtifacts) = confirmedSnapshot
                val confirmed = try {
                    RunPreparer(planner).prepare(
                        confirmedWorkflow,
                        request.projectRoot,
                        confirmedArtifacts,
                    )
                } catch (throwable: Throwable) {
                    runtimeLease.close()
                    throw throwable
                }
                midWorkflowStartError(request, confirmedWorkflow, confirmed)?.let { error ->
                    runtimeLease.close()
                    throw error
                }
                confirmed.inspection.validation.errors.firstOrNull()?.let { issue ->
                    runtimeLease.close()
                    throw BuilderStateException(
                        "WORKFLOW_VALIDATION_FAILED",
                        "Workflow cannot start: ${issue.message}",
                    )
                }
                // The start proceeds only if both the revision key and the run spec hash match
                // between the two reads. For example, attempt 0 reads revision A and confirms B,
                // so the lease is released and snapshot becomes B. Attempt 1 then prepares B; if
                // the confirming read returns B again, the run starts, and if it returns C, the
                // run is blocked.
                if (confirmedWorkflow.revisionKey == workflow.revisionKey &&
                    confirmed.specification.runSpecHash == preparation.specification.runSpecHash
                ) {
                    // A pinned-run authorisation counts only for the exact run spec hash being
                    // started. An acknowledgement counts only if its policy digest matches the
                    // confirmed workflow. With no authorisation the flag is false, and it is
                    // passed to runWorkflow as is.
                    val largeFanOutAcknowledged = when (val authorization = request.largeFanOutAuthorization) {
                        is LargeFanOutAuthorization.PinnedRunInput ->
                            authorization.runSpecHash == confirmed.specification.runSpecHash
                        is LargeFanOutAuthorization.Acknowledgement ->
                            authorization.policyDigest == FanOutPolicyCodec.workflowDigest(confirmedWorkflow)
                        null -> false
                    }
                    return CapturedRun(
                        workflow = confirmedWorkflow,
                        pinnedArtifacts = confirmedArtifacts,
                        preparation = confirmed,
                        runtimeLease = runtimeLease,
                        largeFanOutAcknowledged = largeFanOutAcknowledged,
                    )
                }
                runtimeLease.close()
                snapshot = confirmedSnapshot
                // On the second mismatch the start gives up instead of looping.
                if (attempt == 1) {
                    throw BuilderStateException(
                        "WORKFLOW_CHANGED_DURING_START",
                        "The workflow changed repeatedly while Ipek was starting it. Try again after editing finishes.",
                    )
                }
            }
            // Never reached, because attempt 1 either returns or throws. It gives the lambda a
            // value for the compiler.
            error("unreachable")
        }
    }

    // Returns the error instead of throwing it, so prepareRun can close the worker lease before
    // throwing.
    private fun midWorkflowStartError(
        request: RunRequest,
        workflow: Workflow,
        preparation: WorkflowRunPreparation,
    ): BuilderStateException? {
        // Only the sources listed in automaticRunSources are refused a start in the middle of the
        // workflow.
        if (request.source !in RunStartDescriptions.automaticRunSources) return null
        // A non-null description from describeReplayStart means the plan would start partway
        // through the workflow, which is refused for these sources.
        return RunStartDescriptions.describeReplayStart(workflow, preparation.inspection.executionPlan, request.source)
            ?.let { reason -> BuilderStateException("RUN_START_MID_WORKFLOW", reason) }
    }

    // A missing workflow becomes WORKFLOW_NOT_FOUND, which retryRun reports as BLOCKED.
    private fun resolveRetryWorkflow(
        request: RunRequest,
        repository: WorkflowRepository,
    ): Pair<Workflow, List<PinnedArtifact>> {
        val workflow = repository.findWorkflow(request.workflowId)
            ?: throw BuilderStateException(
                "WORKFLOW_NOT_FOUND",
                "The workflow no longer exists in the saved project.",
            )
        return workflow to repository.findPinnedArtifacts(workflow.id)
    }

    // Adds the captured pinned artifacts to the coroutine context for the duration of runWorkflow,
    // so code that reads PinnedArtifactContext during the run sees the same artifacts that
    // preparation used.
    private suspend fun runWithCoordinator(
        task: TaskRecord,
        captured: CapturedRun,
        logContext: UiLoggerContext,
        onState: (WorkflowExecutionState) -> Unit,
        metadata: WorkflowRunMetadata,
    ): Result<Unit> {
        val request = task.state.value.request
        return withContext(PinnedArtifactContext(captured.pinnedArtifacts)) {
            executor.runWorkflow(
                captured.workflow,
                request.projectRoot,
                trackedStateListener(task, onState),
                logContext.withScope(request.runRequestId, request.projectId),
                RunStatusCodes.runSourceLabel(request.source),
                request.sourceClient,
                captured.largeFanOutAcknowledged,
                metadata,
            )
        }
    }

    // Queued runs count as active. A null projectId matches the workflow in any project.
    fun hasActiveRun(workflowId: String, projectId: String?): Boolean =
        activeWorkflows.keys.any { key ->
            key.workflowId == workflowId &&
                (projectId == null || key.projectId == projectId)
        }

    fun hasActiveRuns(): Boolean = activeWorkflows.isNotEmpty()

    // Fails with ProjectHasActiveRunException if any run of the project is queued or active. It
    // then marks the project as deleting, and until the returned handle is closed launchRun
    // rejects the project with PROJECT_DELETING. Calling this again for a project already being
    // deleted fails the check. Closing the handle more than once releases the mark only once.
    fun beginProjectDeletion(projectId: String): AutoCloseable {
        synchronized(deleteLock) {
            if (activeWorkflows.keys.any { it.projectId == projectId }) {
                throw ProjectHasActiveRunException(projectId)
            }
            check(deletingProjects.add(projectId)) { "Project '$projectId' is already being deleted." }
            val released = AtomicBoolean(false)
            return AutoCloseable {
                if (released.compareAndSet(false, true)) {
                    synchronized(deleteLock) { deletingProjects.remove(projectId) }
                }
            }
        }
    }

    // The request ID breaks ties between runs created in the same millisecond.
    fun currentSnapshots(): List<CoordinatedRunSnapshot> =
        tasksByRequest.values
            .map { it.state.value }
            .sortedWith(compareBy({ it.createdAt }, { it.request.runRequestId }))

    fun snapshot(runRequestId: String): CoordinatedRunSnapshot? =
        tasksByRequest[runRequestId]?.state?.value

    // Returns false only for an unknown request ID, and true for a run that has already finished.
    // The intent and the CANCELLING status are set under the task lock, so they cannot overwrite a
    // finished status set concurrently by finishRun. The job is cancelled outside the lock, and a
    // separate coroutine later marks the run HUNG if it has not stopped.
    fun cancelRun(runRequestId: String): Boolean {
        val task = tasksByRequest[runRequestId] ?: return false
        synchronized(task.lock) {
            if (task.state.value.status.isFinished) return true
            task.terminalIntent = CoordinatedRunStatus.CANCELLED
            applyRunState(
                task = task,
                status = CoordinatedRunStatus.CANCELLING,
                reasonCode = "CANCEL_REQUESTED",
                message = "Cancellation requested.",
            )
        }
        task.job?.cancel(CancellationException("Workflow cancellation requested"))
        scope.launch { awaitGraceAndCheckHung(task, "RUN_CANCEL_HUNG") }
        return true
    }

    fun pauseIntake() = acceptingRuns.set(false)

    fun resumeIntake() = acceptingRuns.set(true)

    // Iterates over a copy of the keys because pruning can remove entries concurrently. Finished
    // runs return at once without change.
    fun cancelAllRuns() { tasksByRequest.keys.toList().forEach(::cancelRun) }

    // Polls every 25 ms until no workflow is claimed, which includes queued runs.
    suspend fun awaitIdle() { while (hasActiveRuns()) delay(25) }

    // A HUNG run keeps its workflow claim because its job never completes. Plain awaitIdle would
    // wait forever in that case, so this returns false as soon as any claimed run shows HUNG.
    suspend fun awaitNoHungRuns(): Boolean {
        while (hasActiveRuns()) {
            if (activeWorkflows.values.any { tasksByRequest[it]?.state?.value?.status == CoordinatedRunStatus.HUNG }) return false
            delay(25)
        }
        return true
    }

    // Cancelling the scope after cancelAllRuns also cancels the watchdogs and pending grace checks
    // launched in it. A run still ignoring cancellation is therefore not marked HUNG after close.
    override fun close() {
        pauseIntake(); cancelAllRuns(); scope.cancel()
    }

    private fun trackedStateListener(
        task: TaskRecord,
        onState: (WorkflowExecutionState) -> Unit,
    ): (WorkflowExecutionState) -> Unit = { state -> handleExecutionState(task, state, onState) }

    // Records any partial-success warning, forwards the state to the caller and to events, and
    // moves the run to RUNNING on RunStarted. The warning is stored before onState runs, so
    // completeRun sees it even if the callback throws.
    private fun handleExecutionState(
        task: TaskRecord,
        state: WorkflowExecutionState,
        onState: (WorkflowExecutionState) -> Unit,
    ) {
        if (state is WorkflowExecutionState.WorkerPartialSuccess) {
            // A blank warning becomes the default text. For example, "  " trims to "", ifEmpty
            // yields null, and the elvis supplies the message.
            task.partialSuccessWarning = state.warning.trim()
                .ifEmpty { null } ?: "Workflow completed with partial worker output."
        }
        // A throwing caller callback is swallowed so it cannot break the running workflow.
        runCatching { onState(state) }
        mutableEvents.tryEmit(CoordinatedRunEvent(task.state.value.request, state))
        // RUNNING is applied only from STARTING or PREPARING, so a late RunStarted cannot undo
        // CANCELLING or a finished status.
        if (state is WorkflowExecutionState.RunStarted &&
            task.state.value.status.let {
                it == CoordinatedRunStatus.STARTING ||
                    it == CoordinatedRunStatus.PREPARING
            }
        ) {
            applyRunState(
                task = task,
                status = CoordinatedRunStatus.RUNNING,
                runId = state.runId,
                runPath = state.runPath,
                startedAt = clock(),
            )
        }
    }

    // Anything other than TIMED_OUT or HUNG yields null, leaving the runner's own status in place.
    private fun watchdogStatus(task: TaskRecord): WorkflowRunStatus? =
        when (task.state.value.status) {
            CoordinatedRunStatus.TIMED_OUT -> WorkflowRunStatus.TIMED_OUT
            CoordinatedRunStatus.HUNG -> WorkflowRunStatus.HUNG
            else -> null
        }

    // After workflowWatchdogMs, an unfinished run is cancelled with TIMED_OUT as its intent, then
    // given the same grace period as a manual cancel before it is marked HUNG with
    // RUN_TIMEOUT_HUNG. launchRun's finally block cancels this coroutine when the run ends first.
    private fun startWatchdog(task: TaskRecord) {
        task.watchdog = scope.launch {
            delay(limits.workflowWatchdogMs)
            if (!task.state.value.status.isFinished) {
                synchronized(task.lock) {
                    // Checked again under the lock because the run may have finished between the
                    // first check and taking the lock.
                    if (task.state.value.status.isFinished) return@launch
                    task.terminalIntent = CoordinatedRunStatus.TIMED_OUT
                    applyRunState(
                        task = task,
                        status = CoordinatedRunStatus.CANCELLING,
                        reasonCode = "RUN_TIMEOUT",
                        message = "The workflow exceeded the host safety timeout.",
                    )
                }
                task.job?.cancel(CancellationException("Workflow host timeout"))
                awaitGraceAndCheckHung(task, "RUN_TIMEOUT_HUNG")
            }
        }
    }

    private suspend fun awaitGraceAndCheckHung(
        task: TaskRecord,
        reason: String,
    ) {
        delay(limits.cancellationGraceMs)
        checkHungAfterGrace(task, reason)
    }

    // Marks the run HUNG only if its job exists, is still not complete, and the run is not
    // finished. A null job makes the comparison false, so it is skipped. The handle's result is
    // completed with a failure now, and the body's own finishRun later has no effect.
    private suspend fun checkHungAfterGrace(
        task: TaskRecord,
        reason: String,
    ) {
        if (task.job?.isCompleted == false && !task.state.value.status.isFinished) {
            finishRun(
                task = task,
                status = CoordinatedRunStatus.HUNG,
                message = "Worker code did not stop within the cancellation grace period. " +
                    "Restart Ipek before running this workflow again.",
                reasonCode = reason,
                result = Result.failure(
                    IllegalStateException("Workflow worker code is not responding to cancellation."),
                ),
            )
        }
    }

    // A recorded partial-success warning becomes both the message and the PARTIAL_SUCCESS status.
    private fun completeRun(task: TaskRecord, result: Result<Unit>) {
        val partial = task.partialSuccessWarning
        if (partial == null) {
            finishRun(
                task = task,
                status = CoordinatedRunStatus.SUCCEEDED,
                message = null,
                reasonCode = null,
                result = result,
            )
        } else {
            finishRun(
                task = task,
                status = CoordinatedRunStatus.PARTIAL_SUCCESS,
                message = partial,
                reasonCode = "PARTIAL_SUCCESS",
                result = result,
            )
        }
    }

    // Only the first call for a task changes anything: the finished check and the status update
    // happen under the task lock, and later calls return early. After the lock it marks the run
    // manifest for timeouts and hung runs, completes the result, records analytics and prunes old
    // tasks.
    private fun finishRun(
        task: TaskRecord,
        status: CoordinatedRunStatus,
        message: String?,
        reasonCode: String?,
        result: Result<Unit>,
    ) {
        synchronized(task.lock) {
            if (task.state.value.status.isFinished) return
            applyRunState(
                task = task,
                status = status,
                reasonCode = reasonCode,
                message = message,
                finishedAt = clock(),
            )
        }
        if (status == CoordinatedRunStatus.TIMED_OUT ||
            status == CoordinatedRunStatus.HUNG
        ) {
            // Without a run path, such as a run that never reached RUNNING, or when the manifest
            // cannot be opened, the mark is skipped.
            task.state.value.runPath?.let { path ->
                WorkflowRunStore().openRun(File(path)).getOrNull()?.let { manifest ->
                    if (status == CoordinatedRunStatus.HUNG) {
                        manifest.markHung(message)
                    } else {
                        manifest.markTimedOut(message)
                    }
                }
            }
        }
        // If the result was already completed, this call leaves the first value in place.
        task.result.complete(result)
        // The duration runs from admission to finish, so queue time is included. For example,
        // createdAt 1000 and finishedAt 6000 give a 5000 ms bucket. Analytics failures are
        // swallowed.
        runCatching {
            analytics.track(
                AnalyticsEvent.WORKFLOW_RUN_COORDINATOR_TERMINAL,
                properties = mapOf(
                    AnalyticsKey.SOURCE to task.state.value.request.source.name,
                    AnalyticsKey.RESULT to status.name,
                    AnalyticsKey.REASON to reasonCode,
                    AnalyticsKey.DURATION_BUCKET to
                        AnalyticsBuckets.of(
                            (task.state.value.finishedAt ?: clock()) -
                                task.state.value.createdAt,
                        ),
                ),
            )
        }
        pruneFinishedTasks()
    }

    // Analytics failures are swallowed so they never change the admission outcome.
    private fun recordAdmission(
        request: RunRequest,
        result: String,
        reason: String?,
    ) {
        runCatching {
            analytics.track(
                AnalyticsEvent.WORKFLOW_RUN_COORDINATOR_ADMISSION,
                properties = mapOf(
                    AnalyticsKey.SOURCE to request.source.name,
                    AnalyticsKey.RESULT to result,
                    AnalyticsKey.REASON to reason,
                ),
            )
        }
    }

    // Unnamed fields keep their current values. Persisting and publishing happen after this
    // function's lock section, though a caller may already hold the lock.
    private fun applyRunState(
        task: TaskRecord,
        status: CoordinatedRunStatus,
        reasonCode: String? = task.state.value.reasonCode,
        message: String? = task.state.value.message,
        runId: String? = task.state.value.runId,
        runPath: String? = task.state.value.runPath,
        workflowRevision: String? = task.state.value.workflowRevision,
        runSpecHash: String? = task.state.value.runSpecHash,
        startedAt: Long? = task.state.value.startedAt,
        finishedAt: Long? = task.state.value.finishedAt,
    ) {
        // JVM monitors are reentrant, so cancelRun, finishRun and the watchdog can call this while
        // already holding task.lock. updatedAt is always refreshed from the clock, even when only
        // the status changes.
        val updated = synchronized(task.lock) {
            val current = task.state.value.copy(
                status = status,
                reasonCode = reasonCode,
                message = message,
                runId = runId,
                runPath = runPath,
                workflowRevision = workflowRevision,
                runSpecHash = runSpecHash,
                updatedAt = clock(),
                startedAt = startedAt,
                finishedAt = finishedAt,
            )
            task.state.value = current
            current
        }
        // Failures are logged rather than thrown, so only the initial QUEUED persistence in
        // launchRun can reject a run.
        persistSafely(updated)
        publishSnapshots()
    }

    // Does nothing without automation. The run path is stored relative to the project root with
    // forward slashes; for example, root /p and path /p/runs/r1 give "runs/r1". If relativize
    // throws, the path is stored as null.
    private fun persistToAutomation(snapshot: CoordinatedRunSnapshot) {
        val window = automation ?: return
        val relativeLogPath = snapshot.runPath?.let { path ->
            runCatching {
                snapshot.request.projectRoot.toPath().relativize(File(path).toPath())
                    .toString().replace('\\', '/')
            }.getOrNull()
        }
        window.enqueue {
            window.store().persist(
                snapshot.request.runRequestId,
                snapshot.request.projectId,
                snapshot.request.workflowId,
                snapshot.request.source.name,
                snapshot.request.sourceClient,
                snapshot.request.scheduleId,
                snapshot.request.occurrenceId,
                snapshot.status.name,
                snapshot.reasonCode,
                snapshot.runId,
                relativeLogPath,
                snapshot.workflowRevision,
                snapshot.runSpecHash,
                snapshot.createdAt,
                snapshot.updatedAt,
                snapshot.startedAt,
                snapshot.finishedAt,
            )
        }
    }

    private fun persistSafely(snapshot: CoordinatedRunSnapshot) {
        runCatching { persistToAutomation(snapshot) }.exceptionOrNull()?.let { error ->
            logger.error(error) {
                "Could not persist coordinator task ${snapshot.request.runRequestId} at ${snapshot.status}"
            }
        }
    }

    // Keeps only the most recently updated maxInMemoryCompletedRuns finished tasks; a negative
    // limit keeps none. For example, with a limit of 2 and 5 finished tasks, the 3 oldest are
    // removed. A finished task whose request still holds its workflow claim is never removed.
    // Removal passes the entry's value, so a replacement record under the same key is left alone.
    private fun pruneFinishedTasks() {
        val retained = limits.maxInMemoryCompletedRuns.coerceAtLeast(0)
        tasksByRequest.entries.asSequence()
            .filter { it.value.state.value.status.isFinished && activeWorkflows[it.value.workflowKey] != it.key }
            .sortedWith(
                compareByDescending<MutableMap.MutableEntry<String, TaskRecord>> {
                    it.value.state.value.updatedAt
                },
            )
            .drop(retained)
            .forEach { entry -> tasksByRequest.remove(entry.key, entry.value) }
        publishSnapshots()
    }

    // Rebuilds the full sorted list from tasksByRequest on each call instead of patching the
    // previous list.
    private fun publishSnapshots() {
        mutableStates.value = currentSnapshots()
    }
}
