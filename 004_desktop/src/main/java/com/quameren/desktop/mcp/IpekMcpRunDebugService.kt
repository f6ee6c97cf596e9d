package com.quameren.desktop.mcp

import com.quameren.desktop.agentcontrol.SessionHolder
import com.quameren.desktop.domain.logging.LogStore
import com.quameren.desktop.domain.logging.PersistedUiLogStore
import com.quameren.desktop.domain.logging.UiLogEntry
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.models.builder.OutputArtifactEntry
import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.desktop.domain.models.builder.RunSource
import com.quameren.desktop.domain.models.builder.RunStart
import com.quameren.desktop.domain.models.builder.WorkerRunState
import com.quameren.desktop.domain.models.builder.WorkerRunStatus
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowRunManifest
import com.quameren.desktop.domain.models.builder.WorkflowRunStatus
import com.quameren.desktop.domain.repository.ProjectRepository
import com.quameren.desktop.domain.repository.RepositoryRegistry
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.usecases.builder.ArtifactPromotionService
import com.quameren.desktop.domain.usecases.builder.RunPreparer
import com.quameren.desktop.domain.usecases.builder.RunStartDescriptions
import com.quameren.desktop.domain.usecases.builder.WorkflowRunPreparation
import com.quameren.desktop.domain.usecases.builder.WorkflowRunStore
import com.quameren.desktop.domain.usecases.builder.WorkflowRunStore2
import com.quameren.desktop.domain.usecases.builder.itemization.ItemizationPlan
import com.quameren.desktop.domain.usecases.builder.itemization.ItemizedRetryPlanner
import com.quameren.desktop.redaction.Redactor
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import com.quameren.workerplugin.sdk.domain.InputBinding
import com.quameren.workerplugin.sdk.domain.WorkerInputPort
import com.quameren.workerplugin.sdk.domain.WorkerOutputPort
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * The run and debug tools of the MCP server: preparing and starting runs as agent run tasks,
 * stopping them, and reading the persisted run history (manifests, logs, worker inputs and
 * outputs, artifacts) of the workflows in the project open in Ipek.
 *
 * Runs are started through [runTaskService]; history is read from the run folders under the
 * project's `workflows/<workflow>/run_N` with [WorkflowRunStore].
 */
class IpekMcpRunDebugService internal constructor(
    private val repository: RepositoryRegistry,
    private val projectRepository: ProjectRepository,
    private val workerTypeRegistry: WorkerTypeRegistry,
    private val logStore: LogStore,
    private val auditLog: IpekMcpAuditLog,
    private val runTaskService: IpekMcpRunTaskService,
    private val isRunControlEnabled: () -> Boolean = { true },
    private val isArtifactDownloadAllowed: () -> Boolean = { false },
    // True while the run coordinator holds a run of the workflow (started in the app, by an
    // Automation or by a dashboard); such a workflow cannot get a second run.
    private val isRunAccessAllowed: (String) -> Boolean = { false },
    private val mutationSignal: McpWorkflowMutationSignal? = null,
    private val runStore: WorkflowRunStore = WorkflowRunStore(),
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val redactor = Redactor()

    fun listTools(): List<IpekMcpToolDefinition> = toolDefinitions

    fun listResources(): List<IpekMcpResourceDefinition> = listOf(
        IpekMcpResourceDefinition(
            uri = "ipek://agent/run-tasks",
            name = "Agent run tasks",
            description = "Active and recent agent-started run tasks of the open project.",
        ),
    )

    /**
     * Runs one run/debug tool. Null when [toolName] is not one of this service's tools, so the
     * caller can offer it to the next service; every failure inside a tool is an error result.
     */
    suspend fun callTool(
        toolName: String,
        arguments: JsonObject,
        origin: String,
        clientName: String?,
    ): IpekMcpRunDebugToolCallResult? {
        if (toolName !in toolNames) return null
        val result = try {
            dispatch(toolName, arguments, clientName)
        } catch (error: RunDebugException) {
            failure(error.errorCode, error.message ?: "The run tool failed.", error.workflowId)
        } catch (error: IpekMcpRunTaskService.IpekMcpRunTaskException) {
            failure(error.errorCode, error.message ?: "The run task failed.", arguments.argString("workflowId"))
        }
        if (toolName in mutatingTools) {
            auditLog.record(
                toolName = toolName,
                workflowId = result.result.workflowId ?: arguments.argString("workflowId"),
                workerId = arguments.argString("workerId"),
                destructive = toolName == "stop_run" || toolName == "unpin_output_artifact",
                ok = !result.isError,
                errorCode = result.result.errorCode,
                message = "$origin: ${result.result.message}",
            )
        }
        return result
    }

    /** Reads one `ipek://workflow/{id}/runs...`, `ipek://workflow/{id}/tasks` or run-task URI. */
    suspend fun readResource(uri: String): IpekMcpRunDebugResourceResult? {
        val result: IpekMcpRunDebugResult = when {
            uri == "ipek://agent/run-tasks" -> {
                val tasks = runTaskService.listTasks()
                IpekMcpRunDebugResult(ok = true, message = "${tasks.size} agent run task(s).", tasks = tasks)
            }
            uri.startsWith("ipek://agent/run-tasks/") || uri.startsWith("ipek://mcp/run-tasks/") -> {
                val taskId = uri.substringAfterLast('/')
                val task = runTaskService.getTask(taskId) ?: return null
                IpekMcpRunDebugResult(
                    ok = true,
                    message = task.message,
                    workflowId = task.workflowId,
                    workflowName = task.workflowName,
                    status = task.status,
                    task = task,
                )
            }
            uri.startsWith("ipek://workflow/") -> {
                val parts = uri.removePrefix("ipek://workflow/").split('/')
                val workflowId = parts.first()
                // "current" belongs to the context service.
                if (workflowId == "current") return null
                runCatching {
                    when {
                        parts.size == 2 && parts[1] == "runs" -> listRuns(workflowId, DEFAULT_RUN_LIMIT)
                        parts.size == 2 && parts[1] == "tasks" -> listTasks(workflowId)
                        parts.size == 3 && parts[1] == "runs" -> runDetail(workflowId, parts[2])
                        parts.size == 4 && parts[1] == "runs" && parts[3] == "logs" ->
                            runLogs(workflowId, parts[2], afterLogId = null, maxLines = DEFAULT_LOG_LINES)
                        else -> return null
                    }
                }.getOrElse { error ->
                    if (error !is RunDebugException) throw error
                    failure(error.errorCode, error.message.orEmpty(), workflowId).result
                }
            }
            else -> return null
        }
        return IpekMcpRunDebugResourceResult(resourceJson.encodeToString(IpekMcpRunDebugResult.serializer(), result))
    }

    /** The newest run of any workflow in the project folder at [projectPath], or null when none ran. */
    suspend fun latestRunSummary(projectPath: String): IpekMcpRunSummary? {
        val workflowsDir = File(projectPath, "workflows")
        return workflowsDir.listFiles().orEmpty()
            .filter { it.isDirectory }
            .flatMap { readManifests(it) }
            .maxWithOrNull(runOrder)
            ?.let(::runSummary)
    }

    /** The newest run of [workflowId] that succeeded, with or without warnings. */
    suspend fun lastSuccessfulRunSummary(workflowId: String): IpekMcpRunSummary? {
        val (_, _, workflowDir) = resolveWorkflowOrNull(workflowId) ?: return null
        return readManifests(workflowDir)
            .filter { it.status == WorkflowRunStatus.SUCCEEDED || it.status == WorkflowRunStatus.PARTIAL_SUCCESS }
            .maxWithOrNull(runOrder)
            ?.let(::runSummary)
    }

    private suspend fun dispatch(
        toolName: String,
        arguments: JsonObject,
        clientName: String?,
    ): IpekMcpRunDebugToolCallResult = when (toolName) {
        "prepare_run" -> prepareRun(arguments.requireString("workflowId"))
        "run_workflow" -> runWorkflow(arguments, clientName)
        "stop_run" -> stopRun(arguments)
        "retry_failed_items" -> retryFailedItems(arguments, clientName)
        "get_run_task" -> {
            val taskId = arguments.requireString("taskId")
            val task = runTaskService.getTask(taskId)
                ?: throw RunDebugException("run_task_not_found", "Agent run task not found: $taskId")
            taskResult(task, task.message)
        }
        "wait_for_run_task" -> {
            val taskId = arguments.requireString("taskId")
            // One wait is capped at 50 s so the MCP call returns before client timeouts; the agent
            // calls again with the returned cursor until the task is terminal.
            val timeoutMs = (arguments.argLong("timeoutMs") ?: DEFAULT_WAIT_MS).coerceIn(0L, MAX_WAIT_MS)
            val wait = runTaskService.waitForTask(
                taskId = taskId,
                cursor = arguments.argLong("cursor"),
                timeoutMs = timeoutMs,
                terminalOnly = arguments.argBoolean("terminalOnly") ?: false,
            )
            val message = when {
                wait.task.terminal -> "Run task finished: ${wait.task.status}."
                wait.timedOut -> "No change within ${timeoutMs} ms; call wait_for_run_task again with cursor ${wait.task.updatedAt}."
                else -> "Run task changed: ${wait.task.message}"
            }
            taskResult(wait.task, message)
        }
        "list_workflow_runs" -> ok(
            listRuns(
                arguments.requireString("workflowId"),
                (arguments.argLong("limit")?.toInt() ?: DEFAULT_RUN_LIMIT).coerceIn(1, MAX_RUN_LIMIT),
            ),
        )
        "get_workflow_run" -> ok(runDetail(arguments.requireString("workflowId"), arguments.requireString("runId")))
        "get_run_status" -> runStatus(arguments.requireString("workflowId"), arguments.argString("runId"))
        "get_live_workflow_logs" -> liveLogs(arguments)
        "get_run_logs_by_id" -> ok(
            runLogs(
                arguments.requireString("workflowId"),
                arguments.requireString("runId"),
                afterLogId = arguments.argLong("afterLogId"),
                maxLines = (arguments.argLong("maxLines")?.toInt() ?: DEFAULT_LOG_LINES).coerceIn(1, MAX_LOG_LINES),
            ),
        )
        "get_worker_io_summary" -> workerIo(arguments)
        "diagnose_run_failure" -> diagnose(arguments.requireString("workflowId"), arguments.argString("runId"))
        "list_worker_debug_artifacts" -> debugArtifacts(arguments)
        "preview_output_artifact" -> previewArtifact(arguments)
        "read_output_artifact_bytes" -> readArtifactBytes(arguments)
        "pin_output_artifact" -> pinArtifact(arguments)
        "unpin_output_artifact" -> unpinArtifact(arguments)
        "promote_output_artifact" -> promoteArtifact(arguments)
        "preview_worker_debug_artifact" -> previewDebugArtifact(arguments)
        else -> throw RunDebugException("unknown_tool", "Unknown run tool: $toolName")
    }

    // ---- run control -------------------------------------------------------------------------

    private suspend fun prepareRun(workflowId: String): IpekMcpRunDebugToolCallResult {
        val (project, workflow, workflowDir) = resolveWorkflow(workflowId)
        val preparation = prepare(project, workflow)
        val prepared = preparedRun(workflow, workflowDir, preparation)
        return ok(
            IpekMcpRunDebugResult(
                ok = true,
                message = if (prepared.canRun) {
                    "The run is prepared; start it with run_workflow and expectedRunSpecHash ${prepared.runSpecHash}."
                } else {
                    "The workflow cannot run as it is; fix the blockers listed in the run plan first."
                },
                workflowId = workflow.id,
                workflowName = workflow.name,
                preparedRun = prepared,
                validation = prepared.validation,
                recentRunDurationsMs = prepared.recentRunDurationsMs,
                runControl = runControl(workflow.id),
            ),
        )
    }

    private suspend fun runWorkflow(arguments: JsonObject, clientName: String?): IpekMcpRunDebugToolCallResult {
        val workflowId = arguments.requireString("workflowId")
        requireRunControl(workflowId)
        val (project, workflow, workflowDir) = resolveWorkflow(workflowId)
        requireNoActiveRun(workflowId, workflow.name)
        val preparation = prepare(project, workflow)
        val prepared = preparedRun(workflow, workflowDir, preparation)
        val expectedHash = arguments.argString("expectedRunSpecHash")
        // A hash from an earlier prepare_run pins the run to what the agent reviewed; any change to
        // the design, the pins or the run start since then refuses the start.
        if (expectedHash != null && expectedHash != prepared.runSpecHash) {
            throw RunDebugException(
                "run_spec_changed",
                "The workflow changed since prepare_run (expected $expectedHash, now ${prepared.runSpecHash}). Call prepare_run again.",
                workflowId,
            )
        }
        if (!prepared.canRun) {
            return failure(
                "run_blocked",
                "The workflow cannot run: " + (
                    preparation.inspection.validation.errors.map { it.message } +
                        preparation.inspection.executionPlan.blockers.map { it.reason }
                    ).joinToString("; "),
                workflowId,
            ).let { it.copy(result = it.result.copy(preparedRun = prepared, runPlan = prepared.runPlan)) }
        }
        val task = runTaskService.startWorkflow(
            workflow = workflow,
            project = project,
            startedBy = "mcp",
            startedByClient = clientName,
            largeFanOutAcknowledged = arguments.argBoolean("acknowledgeLargeFanOut") ?: false,
            expectedRunSpecHash = expectedHash ?: prepared.runSpecHash,
        )
        return ok(
            IpekMcpRunDebugResult(
                ok = true,
                message = "Started run task ${task.taskId}; follow it with wait_for_run_task.",
                workflowId = workflow.id,
                workflowName = workflow.name,
                status = task.status,
                task = task,
                recentRunDurationsMs = prepared.recentRunDurationsMs,
            ),
        )
    }

    private suspend fun stopRun(arguments: JsonObject): IpekMcpRunDebugToolCallResult {
        val workflowId = arguments.requireString("workflowId")
        requireRunControl(workflowId)
        val task = runTaskService.stopWorkflow(workflowId, arguments.argString("runId"))
        return taskResult(task, task.message)
    }

    /**
     * Re-runs the failed and unfinished items of one per-item worker of a finished run (the newest
     * run when runId is omitted) as an agent run task; the items that succeeded are reused. With
     * dryRun only the retry plan is returned.
     */
    private suspend fun retryFailedItems(arguments: JsonObject, clientName: String?): IpekMcpRunDebugToolCallResult {
        val workflowId = arguments.requireString("workflowId")
        requireRunControl(workflowId)
        val (project, workflow, workflowDir) = resolveWorkflow(workflowId)
        requireNoActiveRun(workflowId, workflow.name)
        val manifest = arguments.argString("runId")?.let { readRun(workflowDir, it, workflowId) }
            ?: readManifests(workflowDir).maxWithOrNull(runOrder)
            ?: throw RunDebugException("run_not_found", "Workflow '${workflow.name}' has no runs yet.", workflowId)
        // Without a workerId, the per-item worker of the run with failed or unfinished items is taken.
        val workerId = arguments.argString("workerId")
            ?: manifest.workerStates.firstOrNull { state ->
                val items = state.items
                items != null && items.succeeded + items.reused < items.total
            }?.workerId
            ?: throw RunDebugException(
                "nothing_to_retry",
                "Run ${manifest.runId} has no per-item worker with failed items.",
                workflowId,
            )
        val workerName = workflow.workers.firstOrNull { it.id == workerId }?.effectiveDisplayName ?: workerId
        val plan = ItemizedRetryPlanner(workerTypeRegistry, runStore)
            .planRetry(workflow, File(project.folderPath), workerId, File(manifest.runPath))
        if (plan is ItemizationPlan.RetryFailure) {
            val blockers = plan.failures.map { redactor.redact(it.message) }
            return failure(
                "item_retry_blocked",
                "The items of '$workerName' in ${manifest.runId} cannot be retried: ${blockers.joinToString(" ")}",
                workflowId,
            ).let {
                it.copy(
                    result = it.result.copy(
                        workflowName = workflow.name,
                        runId = manifest.runId,
                        itemRetry = IpekMcpItemRetryPlan(workerId, workerName, manifest.runId, 0, 0, blockers = blockers),
                    ),
                )
            }
        }
        val request = plan as ItemizationPlan.ItemRetryRequest
        val retryPlan = IpekMcpItemRetryPlan(
            workerId = workerId,
            workerName = workerName,
            sourceRunId = manifest.runId,
            retryCount = request.itemsToRunCount,
            reusableCount = request.retainedItemsCount,
            warnings = request.policyNote,
        )
        if (arguments.argBoolean("dryRun") == true) {
            return ok(
                IpekMcpRunDebugResult(
                    ok = true,
                    message = "Retry plan only; call again without dryRun to start it.",
                    workflowId = workflow.id,
                    workflowName = workflow.name,
                    runId = manifest.runId,
                    itemRetry = retryPlan,
                ),
            )
        }
        val task = runTaskService.startItemRetry(
            workflow = workflow,
            project = project,
            preparation = request,
            startedBy = "mcp",
            startedByClient = clientName,
        )
        return ok(
            IpekMcpRunDebugResult(
                ok = true,
                message = "Started item retry task ${task.taskId}; follow it with wait_for_run_task.",
                workflowId = workflow.id,
                workflowName = workflow.name,
                status = task.status,
                task = task,
                itemRetry = retryPlan,
            ),
        )
    }

    private fun requireNoActiveRun(workflowId: String, workflowName: String) {
        if (isRunAccessAllowed(workflowId)) {
            throw RunDebugException(
                "workflow_run_already_active",
                "Workflow '$workflowName' already has an active run in Ipek; wait for it or stop it first.",
                workflowId,
            )
        }
    }

    private fun requireRunControl(workflowId: String) {
        if (!isRunControlEnabled()) {
            throw RunDebugException(
                "run_control_disabled",
                "Run control is turned off in Ipek's MCP settings. Ask the user to allow running workflows.",
                workflowId,
            )
        }
    }

    private fun runControl(workflowId: String): IpekMcpRunControlSummary {
        val enabled = isRunControlEnabled()
        val activeTask = activeTask(workflowId)
        val activeElsewhere = isRunAccessAllowed(workflowId)
        val reason = when {
            !enabled -> "Run control is turned off in Ipek's MCP settings."
            activeTask != null -> "Agent run task ${activeTask.taskId} is ${activeTask.status}."
            activeElsewhere -> "The workflow is running in Ipek."
            else -> "The workflow is idle."
        }
        return IpekMcpRunControlSummary(
            enabled = enabled,
            canStartRun = enabled && activeTask == null && !activeElsewhere,
            canStopRun = enabled && activeTask != null,
            requiresAppConfirmation = false,
            reason = reason,
            suggestedAction = when {
                !enabled -> "Ask the user to turn on run control for MCP clients."
                activeTask != null -> "Call wait_for_run_task with taskId ${activeTask.taskId}."
                activeElsewhere -> "Wait for the running workflow to finish, then read its run with get_run_status."
                else -> "Call prepare_run, review the plan, then run_workflow with its expectedRunSpecHash."
            },
        )
    }

    private fun activeTask(workflowId: String): IpekMcpRunTaskSummary? =
        runTaskService.tasksState.value.firstOrNull {
            it.workflowId == workflowId && !it.terminal
        }

    private suspend fun prepare(project: Project, workflow: Workflow): WorkflowRunPreparation {
        // Installed versions load on demand: after a start the workflow's workers are loaded first.
        runTaskService.ensureVersionedWorkersLoaded(workflow)
        return RunPreparer(workerTypeRegistry, clock).prepare(
            workflow = workflow,
            projectRoot = File(project.folderPath),
            pinnedArtifacts = repository.workflowRepository?.findPinnedArtifacts(workflow.id).orEmpty(),
        )
    }

    private fun preparedRun(
        workflow: Workflow,
        workflowDir: File,
        preparation: WorkflowRunPreparation,
    ): IpekMcpPreparedRun {
        val specification = preparation.specification
        val inspection = preparation.inspection
        val plan = inspection.executionPlan
        val validation = inspection.validation
        val nextNumber = (runDirs(workflowDir).mapNotNull { runNumberOrNull(it.name) }.maxOrNull() ?: 0) + 1
        val issues = validation.issues.map { issue ->
            IpekMcpValidationIssue(
                code = issue.code.toString(),
                severity = issue.severity.name,
                message = redactor.redact(issue.message),
                workerId = issue.workerId,
                portId = issue.portId,
                derivedFromWorkerId = issue.derivedFromWorkerId,
            )
        }
        val validationSummary = IpekMcpValidationResult(
            valid = validation.errors.isEmpty(),
            errors = validation.errors.size,
            warnings = validation.warnings.size,
            rootCauseErrors = validation.errors.count { it.derivedFromWorkerId == null },
            issues = issues,
        )
        val runnable = plan.executableWorkerIds - plan.blockedWorkerIds
        var order = 0
        val runPlan = IpekMcpRunPlanSummary(
            executableWorkerIds = plan.executableWorkerIds.sorted(),
            reusedWorkerIds = plan.reusedWorkerIds.sorted(),
            skippedWorkerIds = plan.skippedWorkerIds.sorted(),
            blockedWorkerIds = plan.blockedWorkerIds.sorted(),
            hasBlockers = plan.hasBlockers,
            runStartDescription = RunStartDescriptions.describeReplayStart(workflow, plan, RunSource.EXTERNAL_MCP)
                ?: "The run starts at the beginning of the workflow.",
            runStartWorkerId = (workflow.runStart as? RunStart.WorkerStart)?.workerId,
            runStartWorkerName = (workflow.runStart as? RunStart.WorkerStart)?.workerId?.let { id ->
                workflow.workers.firstOrNull { it.id == id }?.effectiveDisplayName
            },
            orderedWorkers = workflow.workers.map { worker ->
                val status = when (worker.id) {
                    in plan.blockedWorkerIds -> "BLOCKED"
                    in runnable -> "EXECUTABLE"
                    in plan.reusedWorkerIds -> "REUSED"
                    else -> "SKIPPED"
                }
                IpekMcpRunPlanWorkerSummary(
                    order = if (worker.id in runnable) ++order else 0,
                    workerId = worker.id,
                    displayName = worker.effectiveDisplayName,
                    status = status,
                )
            },
            hardStops = plan.blockers.map { IpekMcpRunPlanIssue(it.workerId, redactor.redact(it.reason)) },
            advisories = plan.warnings.map { IpekMcpRunPlanIssue(it.workerId, redactor.redact(it.reason)) },
        )
        return IpekMcpPreparedRun(
            formatVersion = specification.formatVersion,
            workflowId = workflow.id,
            workflowName = workflow.name,
            workflowDir = workflowDir.absolutePath,
            predictedRunId = "run_$nextNumber",
            predictedRunPath = File(workflowDir, "run_$nextNumber").absolutePath,
            workflowRevision = specification.workflowRevision,
            runSpecHash = specification.runSpecHash,
            preparedAt = specification.preparedAt,
            canRun = validation.errors.isEmpty() && !plan.hasBlockers,
            validation = validationSummary,
            runPlan = runPlan,
            recentRunDurationsMs = recentDurations(workflowDir),
        )
    }

    private fun recentDurations(workflowDir: File): List<Long> =
        readManifests(workflowDir)
            .filter { it.status == WorkflowRunStatus.SUCCEEDED || it.status == WorkflowRunStatus.PARTIAL_SUCCESS }
            .sortedWith(runOrder.reversed())
            .mapNotNull { manifest -> manifest.completedAt?.let { it - manifest.createdAt } }
            .take(5)

    // ---- history -----------------------------------------------------------------------------

    private fun listRuns(workflowId: String, limit: Int): IpekMcpRunDebugResult {
        val (_, workflow, workflowDir) = resolveWorkflow(workflowId)
        val manifests = readManifests(workflowDir).sortedWith(runOrder.reversed())
        val runs = manifests.take(limit).map(::runSummary)
        return IpekMcpRunDebugResult(
            ok = true,
            message = if (manifests.isEmpty()) {
                "Workflow '${workflow.name}' has no runs yet."
            } else {
                "Showing ${runs.size} of ${manifests.size} run(s), newest first."
            },
            workflowId = workflow.id,
            workflowName = workflow.name,
            runs = runs,
        )
    }

    private fun listTasks(workflowId: String): IpekMcpRunDebugResult {
        val tasks = runTaskService.tasksState.value
            .filter { it.workflowId == workflowId }
            .sortedByDescending { it.updatedAt }
        return IpekMcpRunDebugResult(
            ok = true,
            message = "${tasks.size} agent run task(s) for this workflow.",
            workflowId = workflowId,
            tasks = tasks,
        )
    }

    private fun runDetail(workflowId: String, runId: String): IpekMcpRunDebugResult {
        val (_, workflow, workflowDir) = resolveWorkflow(workflowId)
        val manifest = readRun(workflowDir, runId, workflowId)
        val summary = runSummary(manifest).copy(logCount = runStore.readLogs(File(manifest.runPath)).size)
        return IpekMcpRunDebugResult(
            ok = true,
            message = "Run ${manifest.runId} of '${workflow.name}' is ${manifest.status}.",
            workflowId = workflow.id,
            workflowName = workflow.name,
            runId = manifest.runId,
            runPath = manifest.runPath,
            status = manifest.status.name,
            run = IpekMcpRunDetail(
                summary = summary,
                primaryOutput = primaryOutput(manifest),
                workers = workerSummaries(manifest),
                connections = manifest.connections.map {
                    IpekMcpConnectionSummary(it.fromWorkerId, it.fromOutputPortId, it.toWorkerId, it.toInputPortId)
                },
                inputBindings = inputBindings(manifest),
                outputManifests = outputSummaries(manifest),
                controls = manifest.controlStates.map { control ->
                    IpekMcpControlRunSummary(
                        controlId = control.controlId,
                        kind = control.kind.name,
                        label = control.controlId,
                        status = control.status.name,
                        reasonCode = control.reasonCode,
                        safeDetail = control.safeDetail,
                    )
                },
                controlCount = manifest.controlStates.size,
            ),
        )
    }

    private suspend fun runStatus(workflowId: String, runId: String?): IpekMcpRunDebugToolCallResult {
        val (_, workflow, workflowDir) = resolveWorkflow(workflowId)
        val task = if (runId != null) runTaskService.listTasks(workflowId).firstOrNull { it.runId == runId }
            else runTaskService.listTasks(workflowId).firstOrNull()
        val manifest = when {
            runId != null -> readRun(workflowDir, runId, workflowId)
            task?.runId != null -> runCatching { readRun(workflowDir, task.runId, workflowId) }.getOrNull()
            else -> readManifests(workflowDir).maxWithOrNull(runOrder)
        }
        val status = when {
            task != null && !task.terminal -> task.status
            manifest != null -> manifest.status.name
            task != null -> task.status
            else -> "NOT_RUN"
        }
        return ok(
            IpekMcpRunDebugResult(
                ok = true,
                message = when {
                    task != null && !task.terminal -> "Agent run task ${task.taskId} is ${task.status}: ${task.message}"
                    manifest != null -> "Run ${manifest.runId} is ${manifest.status}."
                    else -> "Workflow '${workflow.name}' has no runs yet."
                },
                workflowId = workflow.id,
                workflowName = workflow.name,
                runId = manifest?.runId ?: task?.runId,
                runPath = manifest?.runPath ?: task?.runPath,
                status = status,
                runs = listOfNotNull(manifest?.let(::runSummary)),
                task = task,
                runControl = runControl(workflow.id),
            ),
        )
    }

    private fun liveLogs(arguments: JsonObject): IpekMcpRunDebugToolCallResult {
        val workflowId = arguments.requireString("workflowId")
        val projectId = currentProject()?.id
        val entries = if (projectId != null) {
            logStore.getEntriesFiltered(workflowId, projectId)
        } else {
            logStore.getEntries(workflowId)
        }
        val maxLines = (arguments.argLong("maxLines")?.toInt() ?: DEFAULT_LOG_LINES).coerceIn(1, MAX_LOG_LINES)
        val logs = logSummary(entries, arguments.argLong("afterLogId"), maxLines)
        return ok(
            IpekMcpRunDebugResult(
                ok = true,
                message = "Live logs of the workflow: ${logs.returnedLines} of ${logs.totalLines} line(s).",
                workflowId = workflowId,
                logs = logs,
                task = activeTask(workflowId),
            ),
        )
    }

    private fun runLogs(workflowId: String, runId: String, afterLogId: Long?, maxLines: Int): IpekMcpRunDebugResult {
        val (_, workflow, workflowDir) = resolveWorkflow(workflowId)
        val manifest = readRun(workflowDir, runId, workflowId)
        val logs = logSummary(runStore.readLogs(File(manifest.runPath)), afterLogId, maxLines)
        return IpekMcpRunDebugResult(
            ok = true,
            message = "Logs of run ${manifest.runId}: ${logs.returnedLines} of ${logs.totalLines} line(s).",
            workflowId = workflow.id,
            workflowName = workflow.name,
            runId = manifest.runId,
            runPath = manifest.runPath,
            status = manifest.status.name,
            logs = logs,
        )
    }

    /**
     * The newest [maxLines] entries after [afterLogId]; hasMore tells that older lines after the
     * cursor were left out, and nextLogId is the cursor for the next call.
     */
    private fun logSummary(entries: List<UiLogEntry>, afterLogId: Long?, maxLines: Int): IpekMcpRunLogSummary {
        val after = entries.filter { afterLogId == null || it.id > afterLogId }
        val tail = after.takeLast(maxLines)
        val mapped = tail.map(::logEntry)
        return IpekMcpRunLogSummary(
            totalLines = entries.size,
            returnedLines = mapped.size,
            truncated = tail.size < after.size,
            text = mapped.joinToString("\n") { "[${it.type}] ${it.message}" },
            entries = mapped,
            afterLogId = afterLogId,
            nextLogId = tail.lastOrNull()?.id ?: afterLogId,
            hasMore = tail.size < after.size,
        )
    }

    private fun logEntry(entry: UiLogEntry): IpekMcpRunLogEntry = IpekMcpRunLogEntry(
        id = entry.id,
        timestamp = entry.timestamp,
        depth = entry.depth,
        tags = entry.tags,
        message = redactor.redact(entry.message),
        type = entry.type.name,
        metadata = entry.metadata.mapValues { (_, value) -> redactor.redact(value.toString()) },
    )

    private fun workerIo(arguments: JsonObject): IpekMcpRunDebugToolCallResult {
        val workflowId = arguments.requireString("workflowId")
        val (_, workflow, workflowDir) = resolveWorkflow(workflowId)
        val manifest = arguments.argString("runId")?.let { readRun(workflowDir, it, workflowId) }
            ?: readManifests(workflowDir).maxWithOrNull(runOrder)
            ?: throw RunDebugException("run_not_found", "Workflow '${workflow.name}' has no runs yet.", workflowId)
        val workerId = arguments.argString("workerId")
        val workers = workerSummaries(manifest).filter { workerId == null || it.workerId == workerId }
        if (workerId != null && workers.isEmpty()) {
            throw RunDebugException("worker_not_found", "Run ${manifest.runId} has no worker '$workerId'.", workflowId)
        }
        return ok(
            IpekMcpRunDebugResult(
                ok = true,
                message = "Inputs and outputs of ${workers.size} worker(s) in run ${manifest.runId}.",
                workflowId = workflow.id,
                workflowName = workflow.name,
                runId = manifest.runId,
                runPath = manifest.runPath,
                status = manifest.status.name,
                workerIo = IpekMcpWorkerIoSummary(
                    runId = manifest.runId,
                    workflowId = workflow.id,
                    workers = workers,
                    inputBindings = inputBindings(manifest).filter { workerId == null || it.workerId == workerId },
                    outputManifests = outputSummaries(manifest).filter { workerId == null || it.workerId == workerId },
                ),
            ),
        )
    }

    private fun diagnose(workflowId: String, runId: String?): IpekMcpRunDebugToolCallResult {
        val (_, workflow, workflowDir) = resolveWorkflow(workflowId)
        val manifest = runId?.let { readRun(workflowDir, it, workflowId) }
            ?: readManifests(workflowDir).sortedWith(runOrder.reversed())
                .firstOrNull { it.status != WorkflowRunStatus.SUCCEEDED }
            ?: throw RunDebugException("run_not_found", "Workflow '${workflow.name}' has no failed run to diagnose.", workflowId)
        val names = manifest.workflowSnapshot.workers.associate { it.id to it.effectiveDisplayName }
        fun failureOf(state: WorkerRunState) = IpekMcpWorkerFailureSummary(
            workerId = state.workerId,
            displayName = names[state.workerId] ?: state.workerId,
            status = state.status.name,
            error = state.error?.let(redactor::redact),
        )
        val failed = manifest.workerStates.filter {
            it.status == WorkerRunStatus.FAILED || (it.items?.failed ?: 0) > 0
        }
        val blocked = manifest.workerStates.filter { it.status == WorkerRunStatus.BLOCKED }
        val logs = runStore.readLogs(File(manifest.runPath)).map(::logEntry)
        val errorLines = logs.filter { it.type.equals("ERROR", ignoreCase = true) }.takeLast(20)
        val warningLines = logs.filter { it.type.startsWith("WARN", ignoreCase = true) }.takeLast(20)
        val steps = buildList {
            failed.forEach { add("Read the inputs and outputs of '${names[it.workerId] ?: it.workerId}' with get_worker_io_summary (runId ${manifest.runId}, workerId ${it.workerId}).") }
            if (blocked.isNotEmpty()) add("Blocked workers waited for a failed worker's output; fix the failed worker first.")
            if (errorLines.isNotEmpty()) add("Read the full run log with get_run_logs_by_id.")
            if (manifest.status == WorkflowRunStatus.INTERRUPTED) add("The run was interrupted when Ipek stopped; start a new run.")
            add("After a fix, call prepare_run and run_workflow again.")
        }
        val diagnosis = IpekMcpRunDiagnosis(
            runId = manifest.runId,
            workflowId = manifest.workflowId,
            status = manifest.status.name,
            runError = manifest.error?.let(redactor::redact),
            failedWorkers = failed.map(::failureOf),
            blockingWorkers = blocked.map(::failureOf),
            warningLogLines = warningLines,
            errorLogLines = errorLines,
            suggestedNextSteps = steps,
        )
        return ok(
            IpekMcpRunDebugResult(
                ok = true,
                message = if (manifest.status == WorkflowRunStatus.SUCCEEDED) {
                    "Run ${manifest.runId} succeeded; nothing failed."
                } else {
                    "Run ${manifest.runId} ended ${manifest.status} with ${failed.size} failed and ${blocked.size} blocked worker(s)."
                },
                workflowId = workflow.id,
                workflowName = workflow.name,
                runId = manifest.runId,
                runPath = manifest.runPath,
                status = manifest.status.name,
                diagnosis = diagnosis,
            ),
        )
    }

    // ---- artifacts ---------------------------------------------------------------------------

    private fun debugArtifacts(arguments: JsonObject): IpekMcpRunDebugToolCallResult {
        val workflowId = arguments.requireString("workflowId")
        val workerId = arguments.requireString("workerId")
        val (_, workflow, workflowDir) = resolveWorkflow(workflowId)
        val manifest = readRun(workflowDir, arguments.requireString("runId"), workflowId)
        val debug = manifest.debugArtifactManifests.firstOrNull { it.workerId == workerId }
        val artifacts = debug?.artifacts.orEmpty().map { entry ->
            val file = File(entry.path)
            IpekMcpDebugArtifactSummary(
                id = entry.id,
                path = entry.path,
                runRelativePath = entry.runRelativePath,
                sizeBytes = entry.sizeBytes,
                modifiedAt = entry.modifiedAt,
                exists = file.isFile,
                itemId = entry.itemId,
                itemIndex = entry.itemIndex,
                itemKey = entry.itemKey,
            )
        }
        return ok(
            IpekMcpRunDebugResult(
                ok = true,
                message = "${artifacts.size} debug artifact(s) of worker $workerId in run ${manifest.runId}.",
                workflowId = workflow.id,
                workflowName = workflow.name,
                runId = manifest.runId,
                runPath = manifest.runPath,
                debugArtifacts = IpekMcpDebugArtifactList(workerId, artifacts, debug?.truncated ?: false),
            ),
        )
    }

    private fun previewArtifact(arguments: JsonObject): IpekMcpRunDebugToolCallResult {
        val (manifest, entry) = resolveArtifact(arguments)
        return previewEntry(arguments, manifest, entry)
    }

    private fun previewEntry(
        arguments: JsonObject,
        manifest: WorkflowRunManifest,
        entry: OutputArtifactEntry,
    ): IpekMcpRunDebugToolCallResult {
        val maxBytes = (arguments.argLong("maxBytes")?.toInt() ?: DEFAULT_PREVIEW_BYTES).coerceIn(1, MAX_PREVIEW_BYTES)
        val file = artifactFile(manifest, entry)
        val summary = artifactSummary(entry, file)
        val preview = when {
            file.isDirectory -> IpekMcpArtifactPreviewSummary(summary, false, null, maxBytes, 0, false, "folder")
            !file.isFile -> IpekMcpArtifactPreviewSummary(summary, false, null, maxBytes, 0, false, "missing")
            else -> {
                val bytes = readChunk(file, 0L, maxBytes)
                val text = bytes.toString(Charsets.UTF_8)
                // A NUL byte or many replacement characters mean the file is not text.
                val binary = bytes.any { it == 0.toByte() } || text.count { it == '\uFFFD' } > bytes.size / 20
                if (binary) {
                    IpekMcpArtifactPreviewSummary(summary, false, null, maxBytes, bytes.size, file.length() > bytes.size, "binary")
                } else {
                    IpekMcpArtifactPreviewSummary(
                        artifact = summary,
                        previewAvailable = true,
                        text = redactor.redact(text),
                        maxBytes = maxBytes,
                        bytesRead = bytes.size,
                        truncated = file.length() > bytes.size,
                    )
                }
            }
        }
        return ok(
            IpekMcpRunDebugResult(
                ok = true,
                message = "Preview of artifact ${entry.id} from run ${manifest.runId}.",
                workflowId = manifest.workflowId,
                runId = manifest.runId,
                runPath = manifest.runPath,
                artifactPreview = preview,
            ),
        )
    }

    private fun readArtifactBytes(arguments: JsonObject): IpekMcpRunDebugToolCallResult {
        if (!isArtifactDownloadAllowed()) {
            throw RunDebugException(
                "artifact_download_disabled",
                "Reading artifact bytes is turned off in Ipek's MCP settings.",
                arguments.argString("workflowId"),
            )
        }
        val (manifest, entry) = resolveArtifact(arguments)
        val file = artifactFile(manifest, entry)
        if (!file.isFile) {
            throw RunDebugException("artifact_missing", "The artifact file no longer exists.", manifest.workflowId)
        }
        val offset = (arguments.argLong("offset") ?: 0L).coerceIn(0L, file.length())
        val maxBytes = (arguments.argLong("maxBytes")?.toInt() ?: MAX_CHUNK_BYTES).coerceIn(1, MAX_CHUNK_BYTES)
        val bytes = readChunk(file, offset, maxBytes)
        return ok(
            IpekMcpRunDebugResult(
                ok = true,
                message = "Read ${bytes.size} byte(s) of artifact ${entry.id} at offset $offset.",
                workflowId = manifest.workflowId,
                runId = manifest.runId,
                artifactBytes = IpekMcpArtifactBytesSummary(
                    artifactId = entry.id,
                    runRelativePath = entry.runRelativePath,
                    totalBytes = file.length(),
                    sha256 = sha256(file),
                    offset = offset,
                    bytesRead = bytes.size,
                    truncated = offset + bytes.size < file.length(),
                    base64 = Base64.getEncoder().encodeToString(bytes),
                ),
            ),
        )
    }

    private fun promoteArtifact(arguments: JsonObject): IpekMcpRunDebugToolCallResult {
        val workflowId = arguments.requireString("workflowId")
        val (project, workflow, workflowDir) = resolveWorkflow(workflowId)
        val manifest = readRun(workflowDir, arguments.requireString("runId"), workflowId)
        val promoted = runCatching {
            ArtifactPromotionService().promote(
                projectFolder = File(project.folderPath),
                run = manifest,
                workerId = arguments.requireString("workerId"),
                outputPort = arguments.requireString("outputPortId"),
                destinationPath = arguments.requireString("destinationPath"),
                artifactId = arguments.argString("artifactId"),
            )
        }.getOrElse { error ->
            if (error !is IllegalArgumentException && error !is IllegalStateException) throw error
            throw RunDebugException("promotion_failed", error.message ?: "The artifact could not be saved into the project.", workflowId)
        }
        return ok(
            IpekMcpRunDebugResult(
                ok = true,
                message = "Saved the artifact into the project at ${promoted.record.destinationRelativePath}.",
                workflowId = workflow.id,
                workflowName = workflow.name,
                runId = manifest.runId,
                runPath = manifest.runPath,
                promotion = promoted.record,
            ),
        )
    }

    private fun previewDebugArtifact(arguments: JsonObject): IpekMcpRunDebugToolCallResult {
        val workflowId = arguments.requireString("workflowId")
        val workerId = arguments.requireString("workerId")
        val artifactId = arguments.requireString("artifactId")
        val (_, _, workflowDir) = resolveWorkflow(workflowId)
        val manifest = readRun(workflowDir, arguments.requireString("runId"), workflowId)
        val entry = manifest.debugArtifactManifests.firstOrNull { it.workerId == workerId }
            ?.artifacts?.firstOrNull { it.id == artifactId }
            ?: throw RunDebugException("artifact_not_found", "Worker $workerId has no debug artifact $artifactId in run ${manifest.runId}.", workflowId)
        val output = OutputArtifactEntry(
            id = entry.id,
            path = entry.path,
            runRelativePath = entry.runRelativePath,
            kind = ArtifactKind.FILE,
            sizeBytes = entry.sizeBytes,
            modifiedAt = entry.modifiedAt,
            itemId = entry.itemId,
            itemIndex = entry.itemIndex,
            itemKey = entry.itemKey,
        )
        return previewEntry(arguments, manifest, output)
    }

    private suspend fun pinArtifact(arguments: JsonObject): IpekMcpRunDebugToolCallResult {
        val (manifest, entry) = resolveArtifact(arguments)
        val workflowRepository = repository.workflowRepository
            ?: throw RunDebugException("project_unavailable", "Open the project in Ipek first.", manifest.workflowId)
        val outputPortId = arguments.requireString("outputPortId")
        val workerId = arguments.requireString("workerId")
        val existing = workflowRepository.findPinnedArtifacts(manifest.workflowId).firstOrNull {
            it.runId == manifest.runId && it.workerId == workerId &&
                it.outputPortId == outputPortId && it.artifactManifestId == entry.id
        }
        val pinned = existing ?: PinnedArtifact(
            workflowId = manifest.workflowId,
            sourceWorkflowId = manifest.workflowId,
            sourceWorkflowName = manifest.workflowName,
            runId = manifest.runId,
            workerId = workerId,
            outputPortId = outputPortId,
            artifactManifestId = entry.id,
            path = artifactFile(manifest, entry).absolutePath,
            runRelativePath = entry.runRelativePath,
            kind = entry.kind,
            format = entry.format,
            label = arguments.argString("label"),
            pinnedAt = clock(),
        ).also {
            workflowRepository.pinArtifact(it)
            mutationSignal?.notifyWorkflowChanged(manifest.workflowId)
        }
        return ok(
            IpekMcpRunDebugResult(
                ok = true,
                message = if (existing != null) "The artifact was already pinned." else "Pinned artifact ${entry.id}; runs keep using it as a pinned input.",
                workflowId = manifest.workflowId,
                runId = manifest.runId,
                pinnedArtifacts = listOf(pinnedSummary(pinned, alreadyPinned = existing != null)),
            ),
        )
    }

    private suspend fun unpinArtifact(arguments: JsonObject): IpekMcpRunDebugToolCallResult {
        val workflowId = arguments.requireString("workflowId")
        val pinId = arguments.requireString("pinnedArtifactId")
        val workflowRepository = repository.workflowRepository
            ?: throw RunDebugException("project_unavailable", "Open the project in Ipek first.", workflowId)
        val pin = workflowRepository.findPinnedArtifacts(workflowId).firstOrNull { it.id == pinId }
            ?: throw RunDebugException("pinned_artifact_not_found", "Workflow $workflowId has no pinned artifact $pinId.", workflowId)
        workflowRepository.deletePinnedArtifact(pin.id)
        mutationSignal?.notifyWorkflowChanged(workflowId)
        return ok(
            IpekMcpRunDebugResult(
                ok = true,
                message = "Unpinned artifact ${pin.id}.",
                workflowId = workflowId,
                runId = pin.runId,
                pinnedArtifacts = listOf(pinnedSummary(pin, alreadyPinned = false)),
            ),
        )
    }

    private fun pinnedSummary(pin: PinnedArtifact, alreadyPinned: Boolean) = IpekMcpPinnedArtifactSummary(
        id = pin.id,
        ref = IpekMcpPinnedArtifactRefSummary(pin.runId, pin.workerId, pin.outputPortId, pin.artifactManifestId),
        path = pin.path,
        runRelativePath = pin.runRelativePath,
        kind = pin.kind.name,
        format = pin.format?.id,
        label = pin.label,
        alreadyPinned = alreadyPinned,
    )

    /** The run and the output artifact that workflowId, runId, workerId, outputPortId and artifactId name. */
    private fun resolveArtifact(arguments: JsonObject): Pair<WorkflowRunManifest, OutputArtifactEntry> {
        val workflowId = arguments.requireString("workflowId")
        val (_, _, workflowDir) = resolveWorkflow(workflowId)
        val manifest = readRun(workflowDir, arguments.requireString("runId"), workflowId)
        val workerId = arguments.requireString("workerId")
        val outputPortId = arguments.requireString("outputPortId")
        val port = manifest.outputManifests.firstOrNull { it.workerId == workerId }?.outputsByPort?.get(outputPortId)
            ?: throw RunDebugException(
                "output_not_found",
                "Run ${manifest.runId} has no output '$outputPortId' of worker '$workerId'.",
                workflowId,
            )
        val artifactId = arguments.argString("artifactId")
        val entry = (if (artifactId == null) port.artifacts.firstOrNull() else port.artifacts.firstOrNull { it.id == artifactId })
            ?: throw RunDebugException("artifact_not_found", "The output has no artifact ${artifactId ?: ""}.".replace("  ", " "), workflowId)
        return manifest to entry
    }

    /** The artifact's file, which must stay inside its run folder. */
    private fun artifactFile(manifest: WorkflowRunManifest, entry: OutputArtifactEntry): File {
        val runDir = File(manifest.runPath).canonicalFile
        val file = File(runDir, entry.runRelativePath).canonicalFile
        if (!file.toPath().startsWith(runDir.toPath()) || file == runDir) {
            throw RunDebugException("artifact_outside_run", "The artifact path is outside its run folder.", manifest.workflowId)
        }
        return file
    }

    private fun readChunk(file: File, offset: Long, maxBytes: Int): ByteArray =
        RandomAccessFile(file, "r").use { input ->
            input.seek(offset)
            val buffer = ByteArray(minOf(maxBytes.toLong(), file.length() - offset).toInt().coerceAtLeast(0))
            input.readFully(buffer)
            buffer
        }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    // ---- mapping -----------------------------------------------------------------------------

    private fun runSummary(manifest: WorkflowRunManifest): IpekMcpRunSummary = IpekMcpRunSummary(
        runId = manifest.runId,
        workflowId = manifest.workflowId,
        workflowName = manifest.workflowName,
        status = manifest.status.name,
        runPath = manifest.runPath,
        startedBy = manifest.startedBy,
        startedByClient = manifest.startedByClient,
        createdAt = manifest.createdAt,
        updatedAt = manifest.updatedAt,
        completedAt = manifest.completedAt,
        durationMs = manifest.completedAt?.let { it - manifest.createdAt },
        error = manifest.error?.let(redactor::redact),
        runStart = when (val start = manifest.runStart) {
            RunStart.WorkflowStart -> "workflow"
            is RunStart.WorkerStart -> "worker:${start.workerId}"
            is RunStart.ControlStart -> "control:${start.controlId}"
        },
        workerStateCounts = manifest.workerStates.groupingBy { it.status.name }.eachCount(),
        controlStateCounts = manifest.controlStates.groupingBy { it.status.name }.eachCount(),
        notSelectedWorkerCount = manifest.workerStates.count { it.status == WorkerRunStatus.NOT_SELECTED },
        artifactCount = manifest.outputManifests.sumOf { output -> output.outputsByPort.values.sumOf { it.artifacts.size } },
    )

    private fun primaryOutput(manifest: WorkflowRunManifest): IpekMcpRunPrimaryOutputSummary? {
        // The output marked as primary stands for the run's result; without one, the last worker
        // that produced artifacts does.
        val marked = manifest.workflowSnapshot.primaryOutput
        val markedOutput = manifest.outputManifests.firstOrNull { it.workerId == marked?.workerId }
        val markedPort = markedOutput?.outputsByPort?.values?.firstOrNull {
            if (marked?.outputPortId != null) it.outputPortId == marked.outputPortId else it.artifacts.isNotEmpty()
        }
        val order = manifest.workflowSnapshot.workers.map { it.id }
        val output = markedOutput.takeIf { markedPort != null } ?: manifest.outputManifests
            .filter { it.outputsByPort.values.any { port -> port.artifacts.isNotEmpty() } }
            .maxByOrNull { order.indexOf(it.workerId) }
            ?: return null
        val port = markedPort ?: output.outputsByPort.values.first { it.artifacts.isNotEmpty() }
        return IpekMcpRunPrimaryOutputSummary(
            workerId = output.workerId,
            workerName = manifest.workflowSnapshot.workers.firstOrNull { it.id == output.workerId }?.effectiveDisplayName
                ?: output.workerId,
            outputPortId = port.outputPortId,
            outputPortLabel = port.outputPortLabel,
            explicit = markedPort != null,
            artifactCount = port.artifacts.size,
            artifactPaths = port.artifacts.map { it.path },
        )
    }

    private fun workerSummaries(manifest: WorkflowRunManifest): List<IpekMcpWorkerRunSummary> {
        val instances = manifest.workflowSnapshot.workers.associateBy { it.id }
        val schemas = manifest.portSchemaSnapshots.associateBy { it.workerId }
        return manifest.workerStates.map { state ->
            val activity = state.activity
            IpekMcpWorkerRunSummary(
                workerId = state.workerId,
                displayName = instances[state.workerId]?.effectiveDisplayName ?: state.workerId,
                status = state.status.name,
                error = state.error?.let(redactor::redact),
                itemCounts = state.items?.let {
                    IpekMcpRunItemCounts(
                        total = it.total,
                        pending = it.pending + it.fingerprinting,
                        running = it.running,
                        succeeded = it.succeeded,
                        failed = it.failed,
                        cancelled = it.cancelled,
                        notRun = it.notRun,
                        interrupted = it.interrupted,
                        reused = it.reused,
                    )
                },
                outputArtifactCount = manifest.outputManifests.firstOrNull { it.workerId == state.workerId }
                    ?.outputsByPort?.values?.sumOf { it.artifacts.size } ?: 0,
                inputPorts = schemas[state.workerId]?.inputPorts.orEmpty().map(::inputPortSummary),
                outputPorts = schemas[state.workerId]?.outputPorts.orEmpty().map(::outputPortSummary),
                activity = if (activity.lastActivityAt != null || activity.eventCount > 0) {
                    IpekMcpWorkerActivitySummary(
                        isAvailable = true,
                        status = activity.status.name,
                        lastActivityAt = activity.lastActivityAt,
                        byteCount = activity.byteCount,
                        eventCount = activity.eventCount.toInt(),
                    )
                } else {
                    IpekMcpWorkerActivitySummary()
                },
            )
        }
    }

    private fun inputPortSummary(port: WorkerInputPort) = IpekMcpPortSummary(
        id = port.id,
        label = port.label,
        kind = port.kind.name,
        cardinality = port.cardinality.name,
        required = port.required,
        formats = port.acceptedFormats.map { it.id },
        allowedSources = port.allowedSources.map { it.name },
    )

    private fun outputPortSummary(port: WorkerOutputPort) = IpekMcpPortSummary(
        id = port.id,
        label = port.label,
        kind = port.kind.name,
        cardinality = port.cardinality.name,
        required = port.required,
        path = port.path.ifEmpty { null },
        formats = port.producedFormats.map { it.id },
    )

    private fun inputBindings(manifest: WorkflowRunManifest): List<IpekMcpInputBindingSummary> =
        manifest.inputBindings.map { binding -> bindingSummary(binding.workerId, binding.inputPortId, binding.binding) }

    private fun bindingSummary(workerId: String, inputPortId: String, binding: InputBinding): IpekMcpInputBindingSummary =
        when (binding) {
            is InputBinding.UserFiles -> IpekMcpInputBindingSummary(workerId, inputPortId, "USER_FILES", userFiles = binding.paths)
            is InputBinding.UserFolders -> IpekMcpInputBindingSummary(workerId, inputPortId, "USER_FOLDERS", userFolders = binding.paths)
            is InputBinding.WorkerOutputs -> IpekMcpInputBindingSummary(
                workerId, inputPortId, "WORKER_OUTPUTS",
                workerOutputs = binding.refs.map { IpekMcpOutputRefSummary(it.workerId, it.outputPortId) },
            )
            is InputBinding.PinnedArtifacts -> IpekMcpInputBindingSummary(
                workerId, inputPortId, "PINNED_ARTIFACTS",
                pinnedArtifacts = binding.refs.map {
                    IpekMcpPinnedArtifactRefSummary(it.runId, it.workerId, it.outputPortId, it.artifactManifestId)
                },
            )
            else -> IpekMcpInputBindingSummary(workerId, inputPortId, binding::class.simpleName?.uppercase() ?: "OTHER")
        }

    private fun outputSummaries(manifest: WorkflowRunManifest): List<IpekMcpWorkerOutputSummary> =
        manifest.outputManifests.map { output ->
            IpekMcpWorkerOutputSummary(
                workerId = output.workerId,
                outputsByPort = output.outputsByPort.values.map { port ->
                    IpekMcpOutputPortSummary(
                        outputPortId = port.outputPortId,
                        outputPortLabel = port.outputPortLabel,
                        artifactCount = port.artifacts.size,
                        artifacts = port.artifacts.take(MAX_LISTED_ARTIFACTS).map { artifactSummary(it, File(it.path)) },
                    )
                },
            )
        }

    private fun artifactSummary(entry: OutputArtifactEntry, file: File) = IpekMcpArtifactSummary(
        id = entry.id,
        path = entry.path,
        runRelativePath = entry.runRelativePath,
        kind = entry.kind.name,
        format = entry.format?.id,
        sizeBytes = entry.sizeBytes ?: file.takeIf { it.isFile }?.length(),
        modifiedAt = entry.modifiedAt,
        exists = file.exists(),
        itemId = entry.itemId,
        itemIndex = entry.itemIndex,
        itemKey = entry.itemKey,
    )

    // ---- lookup ------------------------------------------------------------------------------

    private fun currentProject(): Project? = SessionHolder.resolveProject(projectRepository)

    private fun resolveWorkflowOrNull(workflowId: String): Triple<Project, Workflow, File>? {
        val project = currentProject() ?: return null
        val workflow = repository.workflowRepository?.findWorkflow(workflowId) ?: return null
        return Triple(project, workflow, WorkflowRunStore2(File(project.folderPath)).workflowDirectory(workflow))
    }

    private fun resolveWorkflow(workflowId: String): Triple<Project, Workflow, File> {
        currentProject() ?: throw RunDebugException(
            "project_unavailable",
            "No project is open in Ipek. Open the project first.",
            workflowId,
        )
        return resolveWorkflowOrNull(workflowId) ?: throw RunDebugException(
            "workflow_not_found",
            "Workflow not found in the open project: $workflowId. Call list_workflows for exact IDs.",
            workflowId,
        )
    }

    private fun runDirs(workflowDir: File): List<File> =
        workflowDir.listFiles().orEmpty().filter { it.isDirectory && it.name.startsWith("run_") }

    /** Every readable run of the workflow folder; unreadable run folders are left out. */
    private fun readManifests(workflowDir: File): List<WorkflowRunManifest> =
        runDirs(workflowDir).mapNotNull { runStore.readManifest(it).getOrNull() }

    private fun readRun(workflowDir: File, runId: String, workflowId: String): WorkflowRunManifest =
        runStore.readRunManifestById(workflowDir, runId).getOrElse {
            throw RunDebugException("run_not_found", "Run $runId of workflow $workflowId was not found.", workflowId)
        }

    // ---- results -----------------------------------------------------------------------------

    private fun ok(result: IpekMcpRunDebugResult) = IpekMcpRunDebugToolCallResult(result = result, isError = false)

    private fun taskResult(task: IpekMcpRunTaskSummary, message: String) = ok(
        IpekMcpRunDebugResult(
            ok = true,
            message = message,
            workflowId = task.workflowId,
            workflowName = task.workflowName,
            runId = task.runId,
            runPath = task.runPath,
            status = task.status,
            errorCode = task.errorCode,
            task = task,
        ),
    )

    private fun failure(errorCode: String, message: String, workflowId: String?) = IpekMcpRunDebugToolCallResult(
        result = IpekMcpRunDebugResult(
            ok = false,
            message = message,
            workflowId = workflowId,
            errorCode = errorCode,
        ),
        isError = true,
    )

    companion object {
        private const val DEFAULT_RUN_LIMIT = 20
        private const val MAX_RUN_LIMIT = 200
        private const val DEFAULT_LOG_LINES = 200
        private const val MAX_LOG_LINES = 2_000
        private const val DEFAULT_WAIT_MS = 30_000L
        private const val MAX_WAIT_MS = 50_000L
        private const val DEFAULT_PREVIEW_BYTES = 16 * 1024
        private const val MAX_PREVIEW_BYTES = 256 * 1024
        private const val MAX_CHUNK_BYTES = 1024 * 1024
        private const val MAX_LISTED_ARTIFACTS = 50

        private val resourceJson = Json { encodeDefaults = false; explicitNulls = false }

        /** The number of a `run_N` id; null for any other id. */
        fun runNumberOrNull(runId: String): Int? =
            runId.takeIf { it.startsWith("run_") }?.removePrefix("run_")?.toIntOrNull()

        /** Oldest first: by creation time, then run number, run id and run path. */
        private val runOrder: Comparator<WorkflowRunManifest> =
            compareBy<WorkflowRunManifest> { it.createdAt }
                .thenBy { runNumberOrNull(it.runId) ?: Int.MAX_VALUE }
                .thenBy { it.runId }
                .thenBy { it.runPath }

        private val mutatingTools =
            setOf("run_workflow", "stop_run", "retry_failed_items", "pin_output_artifact", "unpin_output_artifact", "promote_output_artifact")

        private fun schema(required: List<String>, properties: Map<String, String>): JsonObject = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                properties.forEach { (name, type) -> putJsonObject(name) { put("type", type) } }
            }
            if (required.isNotEmpty()) put("required", JsonArray(required.map { JsonPrimitive(it) }))
            put("additionalProperties", false)
        }

        private fun tool(
            name: String,
            description: String,
            required: List<String>,
            properties: Map<String, String>,
            readOnly: Boolean = true,
            destructive: Boolean = false,
        ) = IpekMcpToolDefinition(
            name = name,
            description = description,
            inputSchema = schema(required, properties),
            readOnlyHint = readOnly,
            destructiveHint = destructive,
            idempotentHint = readOnly,
        )

        private val artifactArgs = mapOf(
            "workflowId" to "string",
            "runId" to "string",
            "workerId" to "string",
            "outputPortId" to "string",
            "artifactId" to "string",
        )

        private val toolDefinitions: List<IpekMcpToolDefinition> = listOf(
            tool(
                "prepare_run",
                "Dry-run a workflow: validation, which workers would run, reuse, skip or block, the predicted run folder and the runSpecHash to pass to run_workflow. Executes nothing.",
                listOf("workflowId"), mapOf("workflowId" to "string"),
            ),
            tool(
                "run_workflow",
                "Start the workflow as an agent run task and return its taskId at once; follow it with wait_for_run_task. Pass expectedRunSpecHash from prepare_run.",
                listOf("workflowId"),
                mapOf("workflowId" to "string", "expectedRunSpecHash" to "string", "acknowledgeLargeFanOut" to "boolean"),
                readOnly = false,
            ),
            tool(
                "stop_run",
                "Cancel the active agent run task of a workflow (optionally only when it is runId).",
                listOf("workflowId"), mapOf("workflowId" to "string", "runId" to "string"),
                readOnly = false, destructive = true,
            ),
            tool(
                "retry_failed_items",
                "Re-run the failed and unfinished items of a per-item worker from a finished run (newest run when runId is omitted) as an agent run task, reusing the items that succeeded; dryRun returns only the plan.",
                listOf("workflowId"),
                mapOf("workflowId" to "string", "runId" to "string", "workerId" to "string", "dryRun" to "boolean"),
                readOnly = false,
            ),
            tool("get_run_task", "Read one agent run task by taskId.", listOf("taskId"), mapOf("taskId" to "string")),
            tool(
                "wait_for_run_task",
                "Wait up to timeoutMs (at most 50000) for an agent run task to change after cursor (its last updatedAt), or to finish when terminalOnly is true.",
                listOf("taskId"),
                mapOf("taskId" to "string", "cursor" to "integer", "timeoutMs" to "integer", "terminalOnly" to "boolean"),
            ),
            tool(
                "list_workflow_runs",
                "List the persisted runs of a workflow, newest first.",
                listOf("workflowId"), mapOf("workflowId" to "string", "limit" to "integer"),
            ),
            tool(
                "get_workflow_run",
                "Read one persisted run: status, per-worker states, connections, inputs and output artifacts.",
                listOf("workflowId", "runId"), mapOf("workflowId" to "string", "runId" to "string"),
            ),
            tool(
                "get_run_status",
                "Status of a workflow's active agent run task or of its newest (or the given) run, with what run control allows now.",
                listOf("workflowId"), mapOf("workflowId" to "string", "runId" to "string"),
            ),
            tool(
                "get_live_workflow_logs",
                "Read the live log lines of a workflow (newest maxLines after afterLogId).",
                listOf("workflowId"), mapOf("workflowId" to "string", "afterLogId" to "integer", "maxLines" to "integer"),
            ),
            tool(
                "get_run_logs_by_id",
                "Read the persisted log lines of one run.",
                listOf("workflowId", "runId"),
                mapOf("workflowId" to "string", "runId" to "string", "afterLogId" to "integer", "maxLines" to "integer"),
            ),
            tool(
                "get_worker_io_summary",
                "Inputs, bindings and output artifacts per worker of a run (newest run when runId is omitted).",
                listOf("workflowId"), mapOf("workflowId" to "string", "runId" to "string", "workerId" to "string"),
            ),
            tool(
                "diagnose_run_failure",
                "Explain why a run failed: failed and blocked workers, error log lines and next steps (newest unsuccessful run when runId is omitted).",
                listOf("workflowId"), mapOf("workflowId" to "string", "runId" to "string"),
            ),
            tool(
                "list_worker_debug_artifacts",
                "List the debug artifacts a worker wrote in a run.",
                listOf("workflowId", "runId", "workerId"),
                mapOf("workflowId" to "string", "runId" to "string", "workerId" to "string"),
            ),
            tool(
                "preview_output_artifact",
                "Preview the text of an output artifact (first maxBytes bytes; binary files are not shown).",
                listOf("workflowId", "runId", "workerId", "outputPortId"),
                artifactArgs + ("maxBytes" to "integer"),
            ),
            tool(
                "read_output_artifact_bytes",
                "Read a chunk of an output artifact as base64, with its size and sha256. Needs the artifact download permission.",
                listOf("workflowId", "runId", "workerId", "outputPortId"),
                artifactArgs + mapOf("offset" to "integer", "maxBytes" to "integer"),
            ),
            tool(
                "pin_output_artifact",
                "Pin an output artifact of a run so later runs can use it as a fixed input.",
                listOf("workflowId", "runId", "workerId", "outputPortId"),
                artifactArgs + ("label" to "string"),
                readOnly = false,
            ),
            tool(
                "promote_output_artifact",
                "Copy an output artifact (or every artifact of the port) into the project at destinationPath, recording where it came from.",
                listOf("workflowId", "runId", "workerId", "outputPortId", "destinationPath"),
                artifactArgs + ("destinationPath" to "string"),
                readOnly = false,
            ),
            tool(
                "preview_worker_debug_artifact",
                "Preview the text of one debug artifact a worker wrote in a run.",
                listOf("workflowId", "runId", "workerId", "artifactId"),
                mapOf("workflowId" to "string", "runId" to "string", "workerId" to "string", "artifactId" to "string", "maxBytes" to "integer"),
            ),
            tool(
                "unpin_output_artifact",
                "Remove a pinned artifact from a workflow.",
                listOf("workflowId", "pinnedArtifactId"),
                mapOf("workflowId" to "string", "pinnedArtifactId" to "string"),
                readOnly = false, destructive = true,
            ),
        )

        private val toolNames: Set<String> = toolDefinitions.mapTo(LinkedHashSet()) { it.name }
    }
}

private fun JsonObject.argString(key: String): String? =
    (this[key] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }

private fun JsonObject.argLong(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull

private fun JsonObject.argBoolean(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull

private fun JsonObject.requireString(key: String): String =
    argString(key) ?: throw RunDebugException("invalid_arguments", "$key is required.")

/** A tool failure with the error code the agent sees. */
private class RunDebugException(
    val errorCode: String,
    message: String,
    val workflowId: String? = null,
) : Exception(message)
