/*
 * Tracks agent-started workflow runs and item retries as in-memory tasks that callers can start,
 * stop, list and wait on. A start inserts a STARTING record under a lock and rejects a second
 * active task for the same project and workflow. It then launches a lazy coroutine into runTask,
 * which executes through the WorkflowRunCoordinator when one is given and through the injected
 * lambdas otherwise. Progress events and coordinator outcomes all pass through updateTask, which
 * leaves terminal tasks unchanged, keeps updatedAt strictly increasing and republishes the whole
 * list on tasksState. waitForTask watches that flow, and beyond 100 tasks the oldest finished ones
 * are dropped.
 */
package com.quameren.desktop.mcp

import com.quameren.desktop.agentcontrol.ProjectSessionContext
import com.quameren.desktop.agentcontrol.SessionHolder
import com.quameren.desktop.domain.runtime.ExecutorRegistry
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.logging.LogStore
import com.quameren.desktop.domain.logging.UiLoggerContext
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowExecutionState
import com.quameren.desktop.domain.usecases.builder.CoordinatedRunSnapshot
import com.quameren.desktop.domain.usecases.builder.CoordinatedRunStatus
import com.quameren.desktop.domain.usecases.builder.LargeFanOutAuthorization
import com.quameren.desktop.domain.usecases.builder.RunRequest
import com.quameren.desktop.domain.models.builder.RunSource
import com.quameren.desktop.domain.usecases.builder.WorkflowKey
import com.quameren.desktop.domain.usecases.builder.WorkflowRunCoordinator
import com.quameren.desktop.domain.usecases.builder.itemization.ItemizationPlan.ItemRetryRequest
import com.quameren.desktop.workerplugins.identity.WorkerIdResolver
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import com.quameren.desktop.workerplugins.models.WorkerPluginLoadResult
import com.quameren.desktop.workerplugins.models.WorkerVersionKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.asStateFlow
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.EmptyCoroutineContext

/**
 * When workflowRunCoordinator is non-null, every start and stop goes through it and the
 * executeWorkflow and executeItemRetry lambdas are never called. Otherwise the lambdas run the
 * work, and stopping relies on cancelling the launched Job. The executeWorkflow lambda takes, in
 * order: the workflow, the project folder, the logger context, the state callback, the expected
 * run spec hash, startedBy and the large fan-out acknowledgement. cancelJoinTimeoutMs bounds how
 * long stopWorkflow waits for the job to end.
 */
internal class IpekMcpRunTaskService(
    private val workerTypeRegistry: WorkerTypeRegistry,
    private val executorRegistry: ExecutorRegistry,
    private val workerPluginManager: WorkerPluginManager? = null,
    private val liveLogsRepository: LogStore,
    internal val executeWorkflow: suspend (
        Workflow,
        File,
        UiLoggerContext,
        (WorkflowExecutionState) -> Unit,
        String?,
        String,
        Boolean,
    ) -> Result<Unit>,
    private val executeItemRetry: (suspend (
        Workflow,
        File,
        ItemRetryRequest,
        UiLoggerContext,
        (WorkflowExecutionState) -> Unit,
        String,
    ) -> Result<Unit>)? = null,
    internal val workflowRunCoordinator: WorkflowRunCoordinator? = null,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val idFactory: () -> String = { UUID.randomUUID().toString() },
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val cancelJoinTimeoutMs: Long = 5_000L,
) {
    // Guards tasksById and the mutable fields of every TaskRecord. updateTask is also called while
    // this lock is held, which works because JVM monitors are reentrant.
    private val lock = Any()
    // Insertion order matters: trimHistoryLocked scans from the front, so it evicts the oldest
    // finished tasks first.
    private val tasksById = LinkedHashMap<String, TaskRecord>()
    // Rebuilt from tasksById after each insert or update, so collectors always see a full list of
    // raw snapshots without lastActivityAgeSeconds filled in.
    private val _tasksState = MutableStateFlow<List<IpekMcpRunTaskSummary>>(emptyList())
    val tasksState = _tasksState.asStateFlow()

    suspend fun startWorkflow(
        workflow: Workflow,
        project: Project,
        startedBy: String = "mcp",
        startedByClient: String? = null,
        largeFanOutAcknowledged: Boolean = false,
        expectedRunSpecHash: String? = null,
    ): IpekMcpRunTaskSummary {
        val now = clock()
        val summary = IpekMcpRunTaskSummary(
            taskId = idFactory(),
            workflowId = workflow.id,
            workflowName = workflow.name,
            status = "STARTING",
            startedBy = startedBy,
            startedByClient = startedByClient,
            createdAt = now,
            updatedAt = now,
            message = "Agent workflow run is starting.",
            terminal = false,
        )
        // The key pairs project id with workflow id, so the same workflow id in two projects can
        // have active tasks at the same time.
        val record = TaskRecord(snapshot = summary, workflowKey = WorkflowKey(projectId = project.id, workflowId = workflow.id))

        synchronized(lock) {
            // Only one STARTING, RUNNING or CANCELLING task may exist per key. The check and the
            // insert share one lock block, so two concurrent starts cannot both pass.
            val existing = tasksById.values.firstOrNull { existing ->
                existing.workflowKey == record.workflowKey && existing.snapshot.status.isActiveTaskStatus()
            }
            if (existing != null) {
                throw IpekMcpRunTaskException(
                    message = "Workflow '${workflow.name}' already has an active agent run task: ${existing.snapshot.taskId}.",
                    errorCode = "workflow_run_already_active",
                )
            }
            tasksById[summary.taskId] = record
            trimHistoryLocked()
            publishLocked()
        }

        // The job is created LAZY so that it cannot run before record.job is set. The caller's
        // session, if any, is carried into the coroutine as a ProjectSessionContext.
        val job = scope.launch(SessionHolder.currentSession?.let { ProjectSessionContext(it) } ?: EmptyCoroutineContext, start = CoroutineStart.LAZY) {
            runTask(
                taskId = summary.taskId,
                workflow = workflow,
                project = project,
                startedBy = startedBy,
                startedByClient = startedByClient,
                startMessage = "Agent started workflow run.",
                successMessage = "Workflow completed successfully.",
                execute = { logger, onStateChanged ->
                    if (workflowRunCoordinator != null) {
                        // The coordinator runs under the task id as its run request id, which is
                        // why stopWorkflow can cancel it with cancelRun(taskId).
                        val result = workflowRunCoordinator.executeWorkflow(
                            runId = summary.taskId,
                            startedBy = startedBy,
                            project = project,
                            workflow = workflow,
                            logger = logger,
                            onStateChange = onStateChanged,
                            requestedByClient = startedByClient,
                            expectedRunSpecHash = expectedRunSpecHash,
                            largeFanOutAcknowledged = largeFanOutAcknowledged,
                        )
                        // The warning is stored before the Result is returned, because runTask
                        // reads partialSuccessWarning in its success branch to choose
                        // PARTIAL_SUCCESS over SUCCEEDED.
                        if (result.status == CoordinatedRunStatus.PARTIAL_SUCCESS) {
                            synchronized(lock) {
                                tasksById[summary.taskId]?.partialSuccessWarning = result.message
                                    ?: "Workflow completed with warnings."
                            }
                        }
                        if (result.ok) {
                            Result.success(Unit)
                        } else {
                            // Marking the task terminal here lets the coordinator's own status,
                            // such as BLOCKED or TIMED_OUT, stand. The FAILED update that runTask
                            // makes afterwards finds a terminal task and changes nothing.
                            reflectCoordinatorTerminal(summary.taskId, result)
                            Result.failure(IllegalStateException(result.error ?: "Workflow execution failed."))
                        }
                    } else {
                        executeWorkflow(
                            workflow,
                            File(project.folderPath),
                            logger,
                            onStateChanged,
                            expectedRunSpecHash,
                            startedBy,
                            largeFanOutAcknowledged,
                        )
                    }
                },
            )
        }
        // Setting the job and reading terminal happen in one lock block. If stopWorkflow already
        // marked the task CANCELLED during the gap, the lazy job is cancelled before its body ever
        // runs; otherwise it starts now.
        if (synchronized(lock) { record.job = job; record.snapshot.terminal }) job.cancel() else job.start()

        // The returned summary is the STARTING snapshot built before launch, not the task's
        // current state.
        return summary
    }

    /**
     * Starts an asynchronous item retry: the selected items re-run while the rest are reused
     * from the source run.
     */
    suspend fun startItemRetry(
        workflow: Workflow,
        project: Project,
        preparation: ItemRetryRequest,
        startedBy: String = "mcp",
        startedByClient: String? = null,
    ): IpekMcpRunTaskSummary {
        // The availability check runs before anything is recorded, so an unsupported retry leaves
        // no task behind.
        if (workflowRunCoordinator == null && executeItemRetry == null) {
            throw IpekMcpRunTaskException(
                message = "Retrying items is not available in this build.",
                errorCode = "item_retry_unavailable",
            )
        }
        val now = clock()
        val taskId = idFactory()
        // Also used in the start message, so the log names the same worker as the task's starting
        // message.
        val retryName = preparation.worker.effectiveDisplayName
        val summary = IpekMcpRunTaskSummary(
            taskId = taskId,
            workflowId = workflow.id,
            workflowName = workflow.name,
            status = "STARTING",
            startedBy = startedBy,
            startedByClient = startedByClient,
            createdAt = now,
            updatedAt = now,
            message = "Retrying ${preparation.itemsToRunCount} item(s) of '$retryName'.",
            terminal = false,
        )
        // It shares the same one-active-task-per-workflow rule as startWorkflow, so a retry and a
        // normal run of one workflow cannot overlap.
        val record = TaskRecord(snapshot = summary, workflowKey = WorkflowKey(projectId = project.id, workflowId = workflow.id))
        synchronized(lock) {
            val existing = tasksById.values.firstOrNull { task ->
                task.workflowKey == record.workflowKey && task.snapshot.status.isActiveTaskStatus()
            }
            if (existing != null) {
                throw IpekMcpRunTaskException(
                    message = "Workflow '${workflow.name}' already has an active agent run task: ${existing.snapshot.taskId}.",
                    errorCode = "workflow_run_already_active",
                )
            }
            tasksById[summary.taskId] = record
            trimHistoryLocked()
            publishLocked()
        }

        val job = scope.launch(SessionHolder.currentSession?.let { ProjectSessionContext(it) } ?: EmptyCoroutineContext, start = CoroutineStart.LAZY) {
            runTask(
                taskId = summary.taskId,
                workflow = workflow,
                project = project,
                startedBy = startedBy,
                startedByClient = startedByClient,
                startMessage = "Agent started an item retry of '$retryName'.",
                successMessage = "Retry finished — re-ran ${preparation.itemsToRunCount}, " +
                    "reused ${preparation.retainedItemsCount} from ${preparation.manifest.runId}.",
                execute = { logger, onStateChanged ->
                    if (workflowRunCoordinator != null) {
                        // Item retries pass no run spec hash or fan-out authorization; the
                        // coordinator receives only the retry request.
                        val result = workflowRunCoordinator.executeItemRetry(
                            runId = summary.taskId,
                            startedBy = startedBy,
                            project = project,
                            workflow = workflow,
                            retry = preparation,
                            logger = logger,
                            onStateChange = onStateChanged,
                            requestedByClient = startedByClient,
                        )
                        // This mirrors startWorkflow but with a retry-specific default warning
                        // when the coordinator gives no message.
                        if (result.status == CoordinatedRunStatus.PARTIAL_SUCCESS) {
                            synchronized(lock) {
                                tasksById[summary.taskId]?.partialSuccessWarning = result.message
                                    ?: "Retry completed with warnings."
                            }
                        }
                        if (result.ok) {
                            Result.success(Unit)
                        } else {
                            reflectCoordinatorTerminal(summary.taskId, result)
                            Result.failure(IllegalStateException(result.error ?: "Item retry failed."))
                        }
                    } else {
                        // A null lambda yields a failure Result instead of throwing, so the task
                        // ends FAILED through the normal path.
                        val failure = executeItemRetry?.invoke(
                            workflow,
                            File(project.folderPath),
                            preparation,
                            logger,
                            onStateChanged,
                            startedBy,
                        )
                        failure ?: Result.failure(
                            IllegalStateException("Retrying items is not available in this build."),
                        )
                    }
                },
            )
        }
        // The same lazy start-or-cancel handshake as in startWorkflow.
        if (synchronized(lock) { record.job = job; record.snapshot.terminal }) job.cancel() else job.start()

        return summary
    }

    // Finds the first active task for the workflow, optionally narrowed to a run id, marks it
    // CANCELLING and asks execution to stop. It then waits up to cancelJoinTimeoutMs for the job
    // to finish. It returns the final task if the job ended, or a CANCELLING snapshot if it did
    // not.
    suspend fun stopWorkflow(workflowId: String, runId: String? = null): IpekMcpRunTaskSummary {
        // With an open session, only tasks of the session's project are found. Without one, any
        // project's task for the workflow id can match.
        val activeProjectId = SessionHolder.currentSession?.project?.id
        val record = synchronized(lock) {
            tasksById.values.firstOrNull { task ->
                val snapshot = task.snapshot
                // runId is compared with the coordinator run id reported by RunStarted, not with
                // the task id. Before RunStarted arrives, a non-null runId never matches.
                snapshot.workflowId == workflowId &&
                    (activeProjectId == null || task.workflowKey.projectId == activeProjectId) &&
                    snapshot.status.isActiveTaskStatus() &&
                    (runId == null || snapshot.runId == runId)
            }
        } ?: throw IpekMcpRunTaskException(
            message = "No active agent run task found for workflow '$workflowId'${runId?.let { " and run '$it'" } ?: ""}.",
            errorCode = "run_task_not_found",
        )

        // CANCELLING is set before the job check. If the task is already terminal, updateTask
        // returns it unchanged.
        val id = record.snapshot.taskId
        updateTask(id) { summary ->
            summary.copy(
                status = "CANCELLING",
                updatedAt = clock(),
                message = "Agent requested workflow cancellation.",
                terminal = false,
            )
        }

        // The job is assigned only after the record has been inserted and published. A stop that
        // lands in that gap finds no job and marks the task CANCELLED directly. The start method
        // then sees the terminal task and cancels the job before it runs.
        val job = synchronized(lock) {
            // The return leaves stopWorkflow entirely from inside the lambda, after the task has
            // been marked CANCELLED while the lock is held.
            record.job ?: return updateTask(id) { summary ->
                summary.copy(
                    status = "CANCELLED",
                    updatedAt = clock(),
                    completedAt = clock(),
                    message = "Agent run task was cancelled before execution started.",
                    terminal = true,
                )
            }
        }

        // With a coordinator, cancellation is requested from it, and the job ends when the run's
        // completion wait returns. Without one, the coroutine itself is cancelled, and runTask's
        // catch records CANCELLED.
        if (workflowRunCoordinator != null) {
            workflowRunCoordinator.cancelRun(id)
        } else {
            job.cancel()
        }

        // withTimeoutOrNull yields null on timeout, which is mapped to false. For example, with
        // the default of 5000 ms, a worker still busy after 5 s leaves completed false.
        val completed = withTimeoutOrNull(cancelJoinTimeoutMs) {
            job.join()
            true
        } ?: false
        if (!completed) {
            // The task stays active as CANCELLING, so it still blocks new starts of the workflow
            // until the job really ends.
            return updateTask(id) { summary ->
                summary.copy(
                    status = "CANCELLING",
                    updatedAt = clock(),
                    message = "Cancellation requested; waiting for running worker code to stop.",
                    terminal = false,
                )
            }
        }
        // After a completed join, the terminal state written by runTask or the coordinator path is
        // read back here.
        return getTask(id) ?: throw IpekMcpRunTaskException(
            message = "Agent run task disappeared: ${record.snapshot.taskId}",
            errorCode = "run_task_not_found",
        )
    }

    // It applies the same project filter as stopWorkflow and fills in lastActivityAgeSeconds from
    // the current clock.
    suspend fun getTask(taskId: String): IpekMcpRunTaskSummary? {
        val activeProjectId = SessionHolder.currentSession?.project?.id
        val snapshot = synchronized(lock) {
            tasksById[taskId]?.takeIf { activeProjectId == null || it.workflowKey.projectId == activeProjectId }?.snapshot
        }
        return snapshot?.withCurrentActivityAge()
    }

    // Newest activity first: a task updated at 2000 lists before one updated at 1500, whatever
    // their creation order.
    suspend fun listTasks(workflowId: String? = null): List<IpekMcpRunTaskSummary> {
        val activeProjectId = SessionHolder.currentSession?.project?.id
        return synchronized(lock) {
            tasksById.values
                .filter { activeProjectId == null || it.workflowKey.projectId == activeProjectId }
                .map { it.snapshot }
                .filter { workflowId == null || it.workflowId == workflowId }
                .sortedByDescending { it.updatedAt }
        }.map { it.withCurrentActivityAge() }
    }

    // Returns as soon as the task moves past cursor, or becomes terminal when terminalOnly is set,
    // or else after timeoutMs. changed tells whether updatedAt passed the cursor, and timedOut
    // whether the wait ran out.
    suspend fun waitForTask(
        taskId: String,
        cursor: Long? = null,
        timeoutMs: Long,
        terminalOnly: Boolean = false,
    ): IpekMcpRunTaskWaitResult {
        val current = getTask(taskId) ?: throw IpekMcpRunTaskException(
            message = "Agent run task not found: $taskId",
            errorCode = "run_task_not_found",
        )
        // Without a cursor, the baseline is the task's current updatedAt, so the call waits for
        // the next change.
        val effectiveCursor = cursor ?: current.updatedAt
        // An already-finished task is returned at once in terminalOnly mode. For example, with
        // cursor 1000 and updatedAt 1200, changed is true.
        if (terminalOnly && current.terminal) {
            return IpekMcpRunTaskWaitResult(
                task = current,
                changed = current.updatedAt > effectiveCursor,
                timedOut = false,
            )
        }
        // The caller's cursor is already behind: with cursor 1000 and updatedAt 1005, the call
        // returns immediately with changed true.
        if (!terminalOnly && current.updatedAt > effectiveCursor) {
            return IpekMcpRunTaskWaitResult(task = current, changed = true, timedOut = false)
        }
        // No further updates can reach a terminal task, so waiting would only run into the
        // timeout.
        if (current.terminal) {
            return IpekMcpRunTaskWaitResult(task = current, changed = current.updatedAt > effectiveCursor, timedOut = false)
        }

        // tasksState is a StateFlow, so first() checks the current list before later emissions,
        // and an update made after getTask is not missed.
        val changed = withTimeoutOrNull(timeoutMs) {
            tasksState
                .first { tasks ->
                    tasks.any { task ->
                        task.taskId == taskId &&
                            if (terminalOnly) task.terminal else task.updatedAt > effectiveCursor
                    }
                }
                .first { it.taskId == taskId }
        }
        // On timeout, the task is reread so the result carries the latest snapshot even though the
        // condition never held.
        val result = changed ?: getTask(taskId) ?: throw IpekMcpRunTaskException(
            message = "Agent run task not found: $taskId",
            errorCode = "run_task_not_found",
        )
        return IpekMcpRunTaskWaitResult(
            task = result.withCurrentActivityAge(),
            changed = result.updatedAt > effectiveCursor,
            timedOut = changed == null,
        )
    }

    // Runs one task on the launched coroutine. It first loads pinned worker versions, then sets up
    // logging, marks the task RUNNING, runs execute and records the terminal outcome. Every path
    // ends in updateTask with terminal = true, unless the task was already terminal.
    private suspend fun runTask(
        taskId: String,
        workflow: Workflow,
        project: Project,
        startedBy: String,
        startedByClient: String?,
        startMessage: String,
        successMessage: String,
        execute: suspend (
            UiLoggerContext,
            (WorkflowExecutionState) -> Unit,
        ) -> Result<Unit>,
    ) {
        try {
            // Loading pinned versions happens before logs are cleared or the task is set to
            // RUNNING. A load failure therefore goes straight from STARTING to FAILED.
            val pinningErrors = ensureVersionedWorkersLoaded(workflow)
            if (pinningErrors.isNotEmpty()) {
                // Each failed version contributes one message, joined with "; " into both message
                // and error.
                val failureMessage = pinningErrors.joinToString("; ")
                updateTask(taskId) { summary ->
                    summary.copy(
                        status = "FAILED",
                        updatedAt = clock(),
                        completedAt = clock(),
                        message = failureMessage,
                        error = failureMessage,
                        errorCode = "worker_version_load_failed",
                        failurePhase = "worker_version_loading",
                        recommendedAction = "Inspect the worker version/build status, install a compatible version, then prepare the run again.",
                        terminal = true,
                    )
                }
                return
            }

            // The tag filter is cleared before the run's logger is created and writes its first
            // line.
            liveLogsRepository.clearTagFilter(workflow.id, project.id)
            val context = UiLoggerContext.create(
                workflowId = workflow.id,
                projectId = project.id,
                store = liveLogsRepository,
            )
            context.logger.info(
                startMessage,
                metadata = mapOf(
                    "startedBy" to startedBy,
                    "startedByClient" to (startedByClient ?: "unknown"),
                ),
            )
            updateTask(taskId) { summary ->
                summary.copy(status = "RUNNING", updatedAt = clock(), message = "Workflow execution has started.")
            }

            // Each state event from execution is routed to handleStateChange for this task.
            val onStateChanged: (WorkflowExecutionState) -> Unit = { state ->
                handleStateChange(taskId, state)
            }
            val result = execute(context, onStateChanged)
            // A warning set earlier by the coordinator result or a WorkerPartialSuccess event
            // turns success into PARTIAL_SUCCESS, with that warning as the message.
            result.fold(
                onSuccess = {
                    val warning = synchronized(lock) { tasksById[taskId]?.partialSuccessWarning }
                    updateTask(taskId) { summary ->
                        summary.copy(
                            status = if (warning == null) "SUCCEEDED" else "PARTIAL_SUCCESS",
                            updatedAt = clock(),
                            completedAt = clock(),
                            message = warning ?: successMessage,
                            errorCode = if (warning == null) summary.errorCode else "partial_success",
                            terminal = true,
                        )
                    }
                },
                onFailure = { error ->
                    if (error is CancellationException) {
                        // A cancellation delivered as a failure Result is rethrown to the outer
                        // catch, so it is recorded as CANCELLED and not FAILED.
                        throw error
                    }
                    val message = actionableMessage(error)
                    updateTask(taskId) { summary ->
                        summary.copy(
                            status = "FAILED",
                            updatedAt = clock(),
                            completedAt = clock(),
                            message = "Workflow execution failed.",
                            error = summary.error?.trim()?.takeIf { it.isNotEmpty() } ?: message,
                            errorCode = summary.errorCode ?: "workflow_execution_failed",
                            failurePhase = summary.failurePhase ?: "workflow_execution",
                            causeClass = (error.cause ?: error)::class.simpleName,
                            recommendedAction = summary.recommendedAction
                                ?: "Inspect the failed worker, live logs, and persisted run diagnostics before retrying.",
                            terminal = true,
                        )
                    }
                },
            )
        } catch (cancelled: CancellationException) {
            // If the coordinator path already made the task terminal, this update changes nothing.
            updateTask(taskId) { summary ->
                summary.copy(
                    status = "CANCELLED",
                    updatedAt = clock(),
                    completedAt = clock(),
                    message = "Workflow run cancelled by agent.",
                    terminal = true,
                )
            }
        } catch (error: Throwable) {
            // This catches exceptions thrown rather than returned, such as a coordinator refusing
            // to admit the run. The failurePhase is set to workflow_orchestration unless an
            // earlier event set a phase.
            val message = actionableMessage(error)
            updateTask(taskId) { summary ->
                summary.copy(
                    status = "FAILED",
                    updatedAt = clock(),
                    completedAt = clock(),
                    message = "Workflow execution failed.",
                    error = summary.error?.trim()?.takeIf { it.isNotEmpty() } ?: message,
                    errorCode = summary.errorCode ?: "workflow_execution_failed",
                    failurePhase = summary.failurePhase ?: "workflow_orchestration",
                    causeClass = (error.cause ?: error)::class.simpleName,
                    recommendedAction = summary.recommendedAction
                        ?: "Inspect live logs and the persisted run diagnostics before retrying.",
                    terminal = true,
                )
            }
        }
    }

    // Maps each execution event onto the task snapshot. Every branch bumps updatedAt so that
    // waiters wake up. None of them sets terminal; only runTask and reflectCoordinatorTerminal end
    // a task.
    private fun handleStateChange(taskId: String, state: WorkflowExecutionState) {
        when (state) {
            is WorkflowExecutionState.RunStarted -> updateTask(taskId) { summary ->
                summary.copy(
                    status = "RUNNING",
                    runId = state.runId,
                    runPath = state.runPath,
                    updatedAt = clock(),
                    message = "Running ${state.runId}.",
                )
            }
            is WorkflowExecutionState.Running -> updateTask(taskId) { summary ->
                summary.copy(
                    status = "RUNNING",
                    updatedAt = clock(),
                    message = "Running worker ${state.currentWorkerId}.",
                    activeWorkerId = state.currentWorkerId,
                )
            }
            // A plain metadata refresh: keeps the task updatedAt — and therefore any waiting agent
            // — advancing, without changing the lifecycle state.
            is WorkflowExecutionState.WorkerItemsChanged -> updateTask(taskId) { summary ->
                val items = state.items
                // For example, succeededOrReused 7 of total 10 with 1 failed and 2 running gives
                // "Worker w: 7/10 items done, 1 failed, 2 running."; zero counts are left out.
                val message = buildString {
                    append("Worker ${state.workerId}: ")
                    append("${items.succeededOrReused}/${items.total} items done")
                    if (items.failed > 0) append(", ${items.failed} failed")
                    if (items.running > 0) append(", ${items.running} running")
                    append(".")
                }
                summary.copy(updatedAt = clock(), message = message, activeWorkerId = state.workerId)
            }
            is WorkflowExecutionState.WorkerActivityChanged -> updateTask(taskId) { summary ->
                val activity = state.activity
                // The activity status enum name is lowercased, and the raw activity is stored so
                // that later reads can compute its age.
                val message = buildString {
                    append("Worker ${state.workerId}: ${activity.status.name.lowercase()}")
                    append(", ${activity.byteCount} bytes, ${activity.eventCount} events.")
                }
                summary.copy(
                    updatedAt = clock(),
                    message = message,
                    activeWorkerId = state.workerId,
                    workerActivity = activity,
                )
            }
            is WorkflowExecutionState.WorkerCompleted -> updateTask(taskId) { summary ->
                summary.copy(
                    updatedAt = clock(),
                    message = "Worker ${state.workerId} completed.",
                )
            }
            is WorkflowExecutionState.WorkerPartialSuccess -> {
                // Only the warning is recorded here; it takes effect when runTask sees a
                // successful Result.
                synchronized(lock) {
                    tasksById[taskId]?.partialSuccessWarning =
                        state.warning.trim().ifEmpty { "Workflow completed with partial worker output." }
                }
                updateTask(taskId) { summary ->
                    summary.copy(
                        updatedAt = clock(),
                        message = "Worker ${state.workerId} completed with warnings.",
                    )
                }
            }
            is WorkflowExecutionState.WorkerFailed -> updateTask(taskId) { summary ->
                // The first failure is the cause; workers blocked behind it report failed after it.
                if (summary.failedWorkerId != null) return@updateTask summary.copy(updatedAt = clock())
                // Because earlier failures are kept, error, errorCode and failurePhase come from
                // the first failed worker. runTask's failure branch preserves them.
                summary.copy(
                    updatedAt = clock(),
                    message = "Worker ${state.workerId} failed.",
                    error = state.error.trim().ifEmpty { "Worker ${state.workerId} failed without an error detail." },
                    errorCode = "worker_execution_failed",
                    failedWorkerId = state.workerId,
                    failurePhase = "worker_execution",
                    recommendedAction = "Inspect this worker's logs and run-folder inputs/outputs, then diagnose the run before retrying.",
                )
            }
            is WorkflowExecutionState.Failed -> updateTask(taskId) { summary ->
                summary.copy(
                    updatedAt = clock(),
                    message = "Workflow execution failed.",
                    error = state.error.trim().ifEmpty { summary.error ?: "Workflow execution failed without an error detail." },
                    errorCode = summary.errorCode ?: "workflow_execution_failed",
                    failurePhase = summary.failurePhase ?: "workflow_execution",
                    recommendedAction = summary.recommendedAction
                        ?: "Inspect live logs and the persisted run diagnostics before retrying.",
                )
            }
            is WorkflowExecutionState.Completed -> updateTask(taskId) { summary ->
                summary.copy(
                    updatedAt = clock(),
                    message = "Workflow completed.",
                )
            }
            // Bumps updatedAt only, so the change still reaches waiters.
            WorkflowExecutionState.NotStarted -> updateTask(taskId) { summary -> summary.copy(updatedAt = clock()) }
        }
    }

    // Returns one message per pinned worker version that could not be loaded, and an empty list
    // when no plugin manager is configured. Worker type ids that parse to no version key are
    // skipped, and each runtime id is handled once. A version is skipped when both the type
    // registry and the executor registry already know it. Success and AlreadyLoaded add nothing.
    internal suspend fun ensureVersionedWorkersLoaded(workflow: Workflow): List<String> {
        val manager = workerPluginManager ?: return emptyList()
        val errors = mutableListOf<String>()
        workflow.workers
            .mapNotNull { worker -> WorkerVersionKey.parseRuntimeId(WorkerIdResolver.canonicalRuntimeId(worker.workerTypeId)) }
            .distinctBy { it.runtimeId }
            .forEach { key ->
                if (workerTypeRegistry.find(key.runtimeId) != null && executorRegistry.contains(key.runtimeId)) {
                    return@forEach
                }
                when (val result = manager.loadPackageVersion(key.pluginId, key.versionNumber)) {
                    is WorkerPluginLoadResult.Success,
                    is WorkerPluginLoadResult.AlreadyLoaded,
                    -> Unit
                    is WorkerPluginLoadResult.IncompatibleSdk -> {
                        errors += "Cannot load ${key.pluginId} ${key.label}: requires SDK ${result.requiredSdk}, app has ${result.currentSdk}"
                    }
                    is WorkerPluginLoadResult.Failure -> {
                        errors += "Failed to load ${key.pluginId} ${key.label}: ${result.message}"
                    }
                }
            }
        return errors
    }

    // The only writer of snapshots after insertion. It throws if the task is gone, returns a
    // terminal snapshot unchanged, and otherwise applies transform, stabilizes the result and
    // publishes it.
    private fun updateTask(
        taskId: String,
        transform: (IpekMcpRunTaskSummary) -> IpekMcpRunTaskSummary,
    ): IpekMcpRunTaskSummary {
        synchronized(lock) {
            val record = tasksById[taskId]
                ?: throw IpekMcpRunTaskException(
                    message = "Agent run task not found: $taskId",
                    errorCode = "run_task_not_found",
                )
            // Once terminal, a task is frozen, so late progress events or a second terminal
            // outcome cannot overwrite how it ended.
            if (record.snapshot.terminal) {
                return record.snapshot
            }
            val current = record.snapshot
            val transformed = transform(current)
            // While cancelling, keep the CANCELLING status and message even if progress
            // reports RUNNING.
            val protectedSnapshot = if (
                current.status == "CANCELLING" &&
                transformed.status == "RUNNING"
            ) {
                // runId, runPath and other fields from the transform are still kept; only status
                // and message stay as they were.
                transformed.copy(status = current.status, message = current.message)
            } else {
                transformed
            }
            // Each update moves updatedAt forward by at least 1 ms. For example, a previous value
            // of 1000 with the clock still at 1000 stores 1001. This keeps waitForTask's cursor
            // comparisons strict.
            val monotonicUpdatedAt = maxOf(protectedSnapshot.updatedAt, current.updatedAt + 1)
            // completedAt is raised to at least updatedAt, so an earlier coordinator finishedAt
            // never lands before the last update.
            val stabilized = protectedSnapshot.copy(
                updatedAt = monotonicUpdatedAt,
                completedAt = protectedSnapshot.completedAt?.let { maxOf(it, monotonicUpdatedAt) },
            )
            record.snapshot = stabilized
            publishLocked()
            return stabilized
        }
    }

    /**
     * Mirrors a terminal coordinator outcome onto the task. A task that is already terminal
     * is left unchanged.
     */
    internal fun reflectCoordinatorTerminal(taskId: String, snapshot: CoordinatedRunSnapshot) {
        // Unfinished snapshots and any status outside the listed seven leave the task unchanged.
        if (!snapshot.status.isFinished) return
        val status = when (snapshot.status) {
            CoordinatedRunStatus.SUCCEEDED -> IpekMcpRunTaskStatus.SUCCEEDED
            CoordinatedRunStatus.PARTIAL_SUCCESS -> IpekMcpRunTaskStatus.PARTIAL_SUCCESS
            CoordinatedRunStatus.CANCELLED -> IpekMcpRunTaskStatus.CANCELLED
            CoordinatedRunStatus.BLOCKED -> IpekMcpRunTaskStatus.BLOCKED
            CoordinatedRunStatus.TIMED_OUT -> IpekMcpRunTaskStatus.TIMED_OUT
            CoordinatedRunStatus.HUNG -> IpekMcpRunTaskStatus.HUNG
            CoordinatedRunStatus.FAILED -> IpekMcpRunTaskStatus.FAILED
            else -> return
        }
        // Success and partial success count as non-failures. Every other status gets the
        // coordinator's message as its error and the phase workflow_coordination.
        updateTask(taskId) { summary ->
            val isFailure = status != IpekMcpRunTaskStatus.SUCCEEDED &&
                status != IpekMcpRunTaskStatus.PARTIAL_SUCCESS
            // status.name stores the enum name, such as "BLOCKED", as the task's status string.
            summary.copy(
                status = status.name,
                runId = snapshot.runId ?: summary.runId,
                runPath = snapshot.runPath ?: summary.runPath,
                updatedAt = clock(),
                completedAt = snapshot.finishedAt ?: clock(),
                message = snapshot.message ?: when (status) {
                    IpekMcpRunTaskStatus.SUCCEEDED -> "Workflow completed successfully."
                    IpekMcpRunTaskStatus.PARTIAL_SUCCESS ->
                        "Workflow completed with warnings; inspect partial worker output."
                    IpekMcpRunTaskStatus.CANCELLED -> "Workflow run was cancelled."
                    IpekMcpRunTaskStatus.BLOCKED -> "Workflow was blocked before execution."
                    IpekMcpRunTaskStatus.TIMED_OUT -> "Workflow exceeded the host safety timeout."
                    IpekMcpRunTaskStatus.HUNG -> "Worker code did not stop; restart Tessel before retrying."
                    else -> "Workflow execution failed."
                },
                error = (if (isFailure) snapshot.message else null) ?: summary.error,
                errorCode = snapshot.reasonCode?.lowercase(Locale.ROOT) ?: summary.errorCode,
                failurePhase = if (isFailure) "workflow_coordination" else summary.failurePhase,
                recommendedAction = when (status) {
                    IpekMcpRunTaskStatus.BLOCKED -> "Inspect the reason code, refresh the workflow state, and prepare the run again."
                    IpekMcpRunTaskStatus.TIMED_OUT, IpekMcpRunTaskStatus.HUNG ->
                        "Restart Tessel before running this workflow again, then inspect the persisted run diagnostics."
                    else -> summary.recommendedAction
                },
                terminal = true,
            )
        }
    }

    // Removes the oldest terminal tasks until at most 100 remain. Active tasks are never evicted,
    // so with 101 active tasks the loop stops and the map stays at 101.
    private fun trimHistoryLocked() {
        while (tasksById.size > MaxTaskHistory) {
            val oldest = tasksById.entries.firstOrNull { it.value.snapshot.terminal } ?: return
            tasksById.remove(oldest.key)
        }
    }

    // Publishes snapshots in insertion order; listTasks does its own sorting.
    private fun publishLocked() {
        _tasksState.value = tasksById.values.map { it.snapshot }
    }

    // Only these three statuses block a new start and can be found by stopWorkflow.
    private fun String.isActiveTaskStatus(): Boolean =
        this in setOf("STARTING", "RUNNING", "CANCELLING")

    // Age is whole seconds since the last worker activity. For example, clock 10_500 and
    // lastActivityAt 7_400 give 3. A timestamp in the future gives 0, and no activity gives null.
    private fun IpekMcpRunTaskSummary.withCurrentActivityAge(): IpekMcpRunTaskSummary {
        val activityAt = workerActivity?.lastActivityAt
        val ageSeconds = if (activityAt == null) {
            null
        } else {
            ((clock() - activityAt).coerceAtLeast(0L)) / 1_000L
        }
        return copy(lastActivityAgeSeconds = ageSeconds)
    }

    // Falls back from the trimmed message to the simple class name, which is null for anonymous
    // classes, and then to a fixed text.
    private fun actionableMessage(throwable: Throwable): String =
        throwable.message?.trim()?.takeIf { it.isNotEmpty() }
            ?: throwable::class.simpleName?.trim()?.takeIf { it.isNotEmpty() }
            ?: "Workflow execution failed without an error detail."

    // snapshot, job and partialSuccessWarning change after creation and are read and written only
    // under lock. The job is null until the start method assigns it.
    private data class TaskRecord(
        var snapshot: IpekMcpRunTaskSummary,
        val workflowKey: WorkflowKey,
        var job: Job? = null,
        var partialSuccessWarning: String? = null,
    )

    private companion object {
        /**
         * Used only by trimHistoryLocked, as a bound on finished tasks, not on active ones.
         */
        const val MaxTaskHistory = 100
    }

    // errorCode carries a machine-readable reason, such as workflow_run_already_active or
    // run_task_not_found.
    class IpekMcpRunTaskException(
        message: String,
        val errorCode: String,
    ) : Exception(message)
}

/**
 * Starts a run through the coordinator under the task's id and suspends until it has finished;
 * the run's final snapshot tells how it ended. A run the coordinator refuses to admit throws
 * its BuilderStateException here.
 */
private suspend fun WorkflowRunCoordinator.executeWorkflow(
    runId: String,
    startedBy: String,
    project: Project,
    workflow: Workflow,
    logger: UiLoggerContext,
    onStateChange: (WorkflowExecutionState) -> Unit,
    requestedByClient: String?,
    expectedRunSpecHash: String?,
    largeFanOutAcknowledged: Boolean,
): CoordinatedRunSnapshot {
    // runRequestId is the task id, so the coordinator's run and the task share one id.
    // sourceClient falls back to startedBy when no client is named. The fan-out authorization
    // example: hash "h" with acknowledgement gives PinnedRunInput("h"), while acknowledgement
    // without a hash gives null.
    val handle = startRun(
        request = RunRequest(
            runRequestId = runId,
            projectId = project.id,
            projectRoot = File(project.folderPath),
            workflowId = workflow.id,
            source = RunSource.EXTERNAL_MCP,
            sourceClient = requestedByClient ?: startedBy,
            expectedRunSpecHash = expectedRunSpecHash,
            // As in WorkflowRunAction, the acknowledgement only counts when pinned to a run spec hash.
            largeFanOutAuthorization = expectedRunSpecHash
                ?.takeIf { largeFanOutAcknowledged }
                ?.let { LargeFanOutAuthorization.PinnedRunInput(it) },
        ),
        workflow = workflow,
        logContext = logger,
        onState = onStateChange,
    )
    // The final state is read only after completion, so the returned snapshot is the run's ending
    // state.
    handle.awaitCompletion()
    return handle.stateFlow.value
}

/** The item-retry form of [executeWorkflow]: re-runs the request's items of its source run. */
private suspend fun WorkflowRunCoordinator.executeItemRetry(
    runId: String,
    startedBy: String,
    project: Project,
    workflow: Workflow,
    retry: ItemRetryRequest,
    logger: UiLoggerContext,
    onStateChange: (WorkflowExecutionState) -> Unit,
    requestedByClient: String?,
): CoordinatedRunSnapshot {
    // Tagged as ITEM_REDRIVE and sent through retryItems, with the retry request passed beside the
    // run request.
    val handle = retryItems(
        request = RunRequest(
            runRequestId = runId,
            projectId = project.id,
            projectRoot = File(project.folderPath),
            workflowId = workflow.id,
            source = RunSource.ITEM_REDRIVE,
            sourceClient = requestedByClient ?: startedBy,
        ),
        workflow = workflow,
        retry = retry,
        logContext = logger,
        onState = onStateChange,
    )
    // As with a normal run, the final snapshot is read only after completion.
    handle.awaitCompletion()
    return handle.stateFlow.value
}

/** A run that succeeded, with or without warnings. */
private val CoordinatedRunSnapshot.ok: Boolean
    get() = status == CoordinatedRunStatus.SUCCEEDED || status == CoordinatedRunStatus.PARTIAL_SUCCESS

/** Why a run that did not succeed ended, as the coordinator recorded it. */
private val CoordinatedRunSnapshot.error: String?
    get() = if (ok) null else message
