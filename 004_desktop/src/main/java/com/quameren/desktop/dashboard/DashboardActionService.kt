/*
 * Turns a dashboard action plan into a prepared action that can be confirmed, then carries it out,
 * checking session grants at both stages. reconcilePlan maps each plan step to a prepared step and
 * collects confirmation lines, warnings and a flag for whether confirmation is needed.
 * reconcileProjection then runs the prepared steps in order. A workflow run is prepared with its
 * workflow revision and run spec hash recorded; runPrepared later recomputes both under a
 * per-workflow lock, writes any validated input file and starts the run. Project DB writes pass an
 * expected data revision from one write to the next, and every rejection is thrown as a
 * DashboardException through fail.
 */
package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.ActionResult
import com.quameren.dashboard.sdk.ActionStep
import com.quameren.dashboard.sdk.InputArtifact
import com.quameren.desktop.dashboard.DashboardActionStep.DatastoreWriteStep
import com.quameren.desktop.dashboard.DashboardActionStep.HttpRequestStep
import com.quameren.desktop.dashboard.DashboardActionStep.NavigateStep
import com.quameren.desktop.dashboard.DashboardActionStep.OpenExternalStep
import com.quameren.desktop.dashboard.DashboardActionStep.OpenRunStep
import com.quameren.desktop.dashboard.DashboardActionStep.RunWorkflowStep
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.datastore.RunSource2
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.logging.LogStore
import com.quameren.desktop.domain.logging.UiLoggerContext
import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.desktop.domain.models.builder.RunSource
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.repository.WorkflowRepository
import com.quameren.desktop.domain.usecases.builder.LargeFanOutAuthorization
import com.quameren.desktop.domain.usecases.builder.PlanIssueCode
import com.quameren.desktop.domain.usecases.builder.RunPreparer
import com.quameren.desktop.domain.usecases.builder.RunRequest
import com.quameren.desktop.domain.usecases.builder.RunStartDescriptions
import com.quameren.desktop.domain.usecases.builder.WorkflowRunCoordinator
import com.quameren.desktop.domain.usecases.builder.WorkflowRunStore2
import com.quameren.desktop.domain.usecases.builder.WorkflowRunStore
import com.quameren.desktop.domain.usecases.builder.itemization.ItemizedRunPlanner
import com.quameren.workerplugin.sdk.domain.InputBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import java.io.File
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap

/**
 * Host-side coordinator for a dashboard action plan.
 *
 * Each step is checked against the current session grants before it is prepared and again
 * before it is executed.
 */
class DashboardActionService(
    private val projectId: String,
    private val projectRoot: File,
    private val databaseId: String,
    private val databaseManager: ProjectDatabaseManager,
    private val catalog: WorkerTypeRegistry,
    private val runStarter: WorkflowRunCoordinator,
    private val logger: LogStore,
    private val queryService: ProjectDbStore,
    private val sessionProvider: () -> CapabilityGrantSet,
    private val linkResolver: (String) -> String = DashboardActionStepExecutor.Companion.secureLinkResolver(),
    private val pathResolver: (String) -> String = DashboardActionStepExecutor.Companion.GUARDED_PATH_RESOLVER,
    private val workflowStarter: suspend (String, String) -> Unit =
        DashboardActionStepExecutor.Companion.highLevelDashboardPostBridge(),
    private val urlOpener: (URI) -> Unit = ActionSafety::openInBrowser,
    private val actionExecutor: HttpActionHandler = HttpActionExecutor(),
) : ProjectionReconciler {
    private val preparer = RunPreparer(catalog)
    private val itemizer = ItemizedRunPlanner(catalog)
    private val manifestReader = WorkflowRunStore()
    /**
     * Holds one Mutex per workflow id, created on first use and kept afterwards, so runPrepared
     * calls for the same workflow cannot interleave their active-run check and run start.
     */
    private val mutexes = ConcurrentHashMap<String, Mutex>()

    /**
     * Runs on the IO dispatcher and reads the session grants once for the whole plan.
     * Run-workflow, HTTP and Project DB steps set the confirmation flag; open-run, navigate and
     * open-external steps alone leave it false.
     */
    override suspend fun reconcilePlan(
        plan: ActionResult.Plan,
        dataRevision: Long?,
    ): DashboardPreparedAction = withContext(Dispatchers.IO) {
        val session = sessionProvider()
        val lines = mutableListOf<String>()
        val warnings = mutableListOf<String>()
        var needsConfirmation = false
        // Steps are mapped in plan order, and the first failed check throws, so no partially
        // prepared action is ever returned.
        val steps = plan.steps.map { step ->
            when (step) {
                is ActionStep.RunWorkflow -> {
                    ActionSafety.requireWorkflowAllowed(session, step.workflowId)
                    val prepared = prepareRun(step.workflowId, step.input)
                    lines += "Run workflow “${prepared.step.workflowName}”."
                    prepared.step.input?.let {
                        lines += "Write its ${it.mediaType} dashboard input before starting."
                    }
                    warnings += prepared.warnings
                    needsConfirmation = true
                    prepared.step
                }
                is ActionStep.OpenRun -> {
                    // The returned directory is discarded; the call only proves that the run
                    // exists and belongs to this workflow, and it throws otherwise.
                    resolveRunDirectory(step.workflowId, step.runId)
                    lines += "Open ${step.runId} in the workflow builder."
                    OpenRunStep(step.workflowId, step.runId)
                }
                is ActionStep.Navigate -> {
                    lines += "Open dashboard page “${step.destination.page}”."
                    NavigateStep(step.destination.page, step.destination.parameters)
                }
                is ActionStep.OpenExternal -> {
                    // The URL is parsed with allowHttp set to false, and the normalized result is
                    // kept so execution uses the same value that was shown for approval.
                    val normalized = ActionSafety.parseExternalUrl(step.url, allowHttp = false)
                    lines += "Open ${normalized.approvalHost} in your system browser."
                    OpenExternalStep(normalized)
                }
                is ActionStep.HttpRequest -> {
                    val normalized = ActionSafety.parseExternalUrl(step.url, allowHttp = false)
                    // The network grant is checked against the normalized approval host rather
                    // than the raw URL text.
                    ActionSafety.requireNetworkAllowed(session, normalized.approvalHost)
                    ActionSafety.checkExternalTarget(normalized)
                    lines += "Send ${step.method.name} to ${normalized.approvalHost}."
                    needsConfirmation = true
                    HttpRequestStep(step, normalized)
                }
                is ActionStep.DatastoreWrite -> {
                    ActionSafety.requireDatastoreWritesAllowed(session)
                    // Only the presence of a revision is checked here; reconcileProjection passes
                    // the value itself to the write.
                    dataRevision ?: fail(
                        "DATA_REVISION_REQUIRED",
                        "This Project DB action requires a fresh dashboard render.",
                    )
                    lines += "Update Project DB."
                    needsConfirmation = true
                    DatastoreWriteStep(step)
                }
            }
        }
        // Warnings are de-duplicated in first-seen order and capped at 20; with 25 distinct
        // warnings, only the first 20 are kept.
        DashboardPreparedAction(
            steps = steps,
            confirmationLines = lines,
            warnings = warnings.distinct().take(20),
            requiresConfirmation = needsConfirmation,
            actionKind = ActionSafety.actionKindOf(plan.steps),
        )
    }

    /**
     * Executes the prepared steps strictly in order, and earlier steps are not undone if a later
     * step throws. Only run-workflow steps add a message, which is the started run id.
     */
    override suspend fun reconcileProjection(
        projection: DashboardPreparedAction,
        dataRevision: Long?,
    ): ActionConfirmation = withContext(Dispatchers.IO) {
        val session = sessionProvider()
        val messages = mutableListOf<String>()
        // Starts at the revision of the dashboard render and is replaced by each write's returned
        // revision. For example, if the render was at 7 and the first write returns 8, a second
        // write in the same action expects 8.
        var currentRevision = dataRevision
        projection.steps.forEach { step ->
            when (step) {
                is RunWorkflowStep -> {
                    ActionSafety.requireWorkflowAllowed(session, step.workflowId)
                    messages += runPrepared(step)
                }
                is OpenRunStep -> {
                    resolveRunDirectory(step.workflowId, step.runId)
                    // The run directory and manifest are verified again immediately before this
                    // callback receives the workflow id and run id.
                    workflowStarter(step.workflowId, step.runId)
                }
                is NavigateStep -> Unit
                is OpenExternalStep -> urlOpener(step.normalized.uri)
                is HttpRequestStep -> {
                    ActionSafety.requireNetworkAllowed(session, step.normalized.approvalHost)
                    ActionSafety.checkExternalTarget(step.normalized)
                    actionExecutor.execute(step.source, step.normalized, linkResolver, pathResolver)
                }
                is DatastoreWriteStep -> {
                    ActionSafety.requireDatastoreWritesAllowed(session)
                    val expected = currentRevision ?: fail(
                        "DATA_REVISION_REQUIRED",
                        "Refresh the dashboard before applying this change.",
                    )
                    // Each write is bounded by a 10,000 ms timeout, which is ten seconds.
                    val result = queryService.executeWrite(
                        projectRoot = projectRoot,
                        source = RunSource2.DashboardSource(databaseId, projectId),
                        sqlTemplate = step.source.sql,
                        parameters = step.source.arguments,
                        timeoutMillis = 10_000L,
                        expectedDataRevision = expected,
                    )
                    currentRevision = result.dataRevision
                }
            }
        }
        ActionConfirmation(ActionSafety.eventSummary(projection.steps), messages)
    }

    /**
     * Loads the workflow with its pins, validates any dashboard input and prepares the run. It
     * then fails on the first validation error, except a STATIC_PATH_MISSING error whose worker
     * and port pair is among the bindings the dashboard input will fill. That file is written only
     * at execution time, so it is expected to be absent now.
     */
    private suspend fun prepareRun(
        workflowId: String,
        input: InputArtifact?,
    ): PreparedWorkflowAction {
        val snapshot = loadWorkflowSnapshot(workflowId)
        val preparedInput = input?.let { validateInput(snapshot.workflow, it) }
        val preparation = preparer.prepare(snapshot.workflow, projectRoot, snapshot.pins)
        preparation.inspection.validation.errors.firstOrNull { issue ->
            val missingDashboardInput = issue.code == PlanIssueCode.STATIC_PATH_MISSING &&
                preparedInput != null &&
                issue.workerId != null &&
                issue.portId != null &&
                (issue.workerId to issue.portId) in preparedInput.bindingKeys
            !missingDashboardInput
        }?.let { issue -> fail("WORKFLOW_VALIDATION_FAILED", "Workflow cannot start: ${issue.message}") }
        // A non-null description means the run would start partway through the workflow, and that
        // description becomes the failure message.
        RunStartDescriptions.describeReplayStart(
            workflow = snapshot.workflow,
            plan = preparation.inspection.executionPlan,
            source = RunSource.DASHBOARD,
        )?.let { fail("RUN_START_MID_WORKFLOW", it) }
        // Itemization is planned against the "run_next" folder inside the workflow's run
        // directory.
        val itemizations = itemizer.planItemizations(
            workflow = snapshot.workflow,
            inputDir = projectRoot,
            outputDir = File(
                WorkflowRunStore2(projectRoot).workflowDirectory(snapshot.workflow),
                "run_next",
            ),
            pinnedArtifacts = snapshot.pins,
        )
        itemizations.firstOrNull { it.exceedsLimit() }?.let {
            fail("ITEM_LIMIT_EXCEEDED", it.limitMessages().firstOrNull() ?: "The workflow exceeds its item limit.")
        }
        // The large fan-out flag is stored as acknowledgeLargeFanOut, so confirming this prepared
        // step counts as acknowledging the large run.
        val requiresLargeFanOut = itemizations.any { it.requiresLargeFanOut() }
        return PreparedWorkflowAction(
            step = RunWorkflowStep(
                workflowId = workflowId,
                workflowName = snapshot.workflow.name,
                expectedWorkflowRevision = preparation.specification.workflowRevision,
                expectedRunSpecHash = preparation.specification.runSpecHash,
                input = preparedInput,
                acknowledgeLargeFanOut = requiresLargeFanOut,
            ),
            warnings = preparation.inspection.validation.warnings.map { it.message } +
                itemizations.flatMap { it.limitMessages() },
        )
    }

    /**
     * Returns the started run id. All checks and the start happen while the workflow's mutex is
     * held.
     */
    private suspend fun runPrepared(step: RunWorkflowStep): String {
        val mutex = mutexes.computeIfAbsent(step.workflowId) { Mutex() }
        return mutex.withLock {
            // The active-run check is made inside the lock, so two confirmations for the same
            // workflow cannot both pass it.
            if (runStarter.hasActiveRun(step.workflowId, projectId)) {
                fail("WORKFLOW_ALREADY_ACTIVE", "This workflow already has an active or queued run.")
            }
            // Prepares the run again before any input is written, so the revision comparison
            // reflects only workflow changes made since reconcilePlan.
            val stableSnapshot = loadWorkflowSnapshot(step.workflowId)
            val stablePreparation = preparer.prepare(
                workflow = stableSnapshot.workflow,
                projectRoot = projectRoot,
                pinnedArtifacts = stableSnapshot.pins,
            )
            if (stablePreparation.specification.workflowRevision != step.expectedWorkflowRevision) {
                fail("PREPARED_RUN_STALE", "The workflow changed while this action was awaiting confirmation.")
            }
            // The hash is compared only when there is no dashboard input. With an input, the hash
            // recorded at preparation time reflects the file's state before this write.
            if (
                step.input == null &&
                stablePreparation.specification.runSpecHash != step.expectedRunSpecHash
            ) {
                fail("PREPARED_RUN_STALE", "The workflow inputs changed while this action was awaiting confirmation.")
            }
            // The input file is written before the final preparation, so that preparation sees the
            // file and can validate it.
            step.input?.let(::writeInputFile)
            val snapshot = loadWorkflowSnapshot(step.workflowId)
            // After the write, any validation error fails the run; the missing-input exemption
            // from prepareRun no longer applies.
            val preparation = preparer.prepare(snapshot.workflow, projectRoot, snapshot.pins)
            preparation.inspection.validation.errors.firstOrNull()?.let {
                fail("WORKFLOW_VALIDATION_FAILED", "Workflow cannot start: ${it.message}")
            }
            RunStartDescriptions.describeReplayStart(
                workflow = snapshot.workflow,
                plan = preparation.inspection.executionPlan,
                source = RunSource.DASHBOARD,
            )?.let { fail("RUN_START_MID_WORKFLOW", it) }
            val itemizations = itemizer.planItemizations(
                workflow = snapshot.workflow,
                inputDir = projectRoot,
                outputDir = File(
                    WorkflowRunStore2(projectRoot).workflowDirectory(snapshot.workflow),
                    "run_next",
                ),
                pinnedArtifacts = snapshot.pins,
            )
            itemizations.firstOrNull { it.exceedsLimit() }?.let {
                fail("ITEM_LIMIT_EXCEEDED", it.limitMessages().firstOrNull() ?: "The workflow exceeds its item limit.")
            }
            val requiresLargeFanOut = itemizations.any { it.requiresLargeFanOut() }
            // A large fan-out that was not acknowledged at preparation time is rejected. One that
            // was acknowledged but is no longer needed still passes and receives an authorization.
            if (requiresLargeFanOut && !step.acknowledgeLargeFanOut) {
                fail(
                    "LARGE_FAN_OUT_CHANGED",
                    "The workflow inputs changed and now require a new large-run confirmation.",
                )
            }
            val authorization = if (requiresLargeFanOut || step.acknowledgeLargeFanOut) {
                // Ties the large-run authorization to the prepared run spec hash.
                LargeFanOutAuthorization.PinnedRunInput(preparation.specification.runSpecHash)
            } else {
                null
            }
            // The expected run spec hash comes from the preparation made after the input write, so
            // it matches the inputs now on disk.
            val started = runStarter.startRun(
                request = RunRequest(
                    projectId = projectId,
                    projectRoot = projectRoot,
                    workflowId = step.workflowId,
                    source = RunSource.DASHBOARD,
                    sourceClient = databaseId,
                    expectedRunSpecHash = preparation.specification.runSpecHash,
                    largeFanOutAuthorization = authorization,
                ),
                workflow = snapshot.workflow,
                logContext = UiLoggerContext.create(
                    workflowId = step.workflowId,
                    projectId = projectId,
                    store = logger,
                ),
            )
            started.runId
        }
    }

    /**
     * Opens an existing project database handle, reads the workflow and its pins in one consistent
     * read, and closes the handle through use.
     */
    private suspend fun loadWorkflowSnapshot(workflowId: String): WorkflowSnapshot =
        databaseManager.acquireExisting(projectId, projectRoot).use { handle ->
            handle.withConsistentRead { loadSnapshot(workflowId, it) }
        }

    /**
     * Fails with WORKFLOW_NOT_FOUND when the repository has no workflow with this id; the pins are
     * read from the same repository.
     */
    private fun loadSnapshot(
        workflowId: String,
        repository: WorkflowRepository,
    ): WorkflowSnapshot = WorkflowSnapshot(
        workflow = repository.findWorkflow(workflowId)
            ?: fail("WORKFLOW_NOT_FOUND", "The requested workflow no longer exists."),
        pins = repository.findPinnedArtifacts(workflowId),
    )

    /**
     * The run id must match the pattern before it is used to build a path. The canonical
     * directory's parent must equal the workflow directory exactly, so nested or escaping ids are
     * rejected. The directory must not be a symbolic link, and its manifest must name the same
     * workflow and run.
     */
    private suspend fun resolveRunDirectory(workflowId: String, runId: String): File {
        if (!ActionSafety.runIdPattern.matches(runId)) {
            fail("RUN_NOT_FOUND", "The requested run id is invalid.")
        }
        val workflow = loadWorkflowSnapshot(workflowId).workflow
        val workflowDirectory = WorkflowRunStore2(projectRoot).workflowDirectory(workflow).canonicalFile
        val directory = File(workflowDirectory, runId).canonicalFile
        if (
            directory.parentFile != workflowDirectory ||
            !directory.isDirectory ||
            Files.isSymbolicLink(directory.toPath())
        ) {
            fail("RUN_NOT_FOUND", "The requested run no longer exists.")
        }
        val manifest = manifestReader.readManifest(directory).getOrElse {
            fail("RUN_NOT_FOUND", "The requested run could not be read.")
        }
        if (manifest.workflowId != workflowId || manifest.runId != runId) {
            fail("RUN_IDENTITY_MISMATCH", "The requested run does not belong to that workflow.")
        }
        return directory
    }

    /**
     * Returns the canonical target path, the normalized media type, the content and the set of
     * worker and port pairs whose declared file inputs point at the target.
     */
    private fun validateInput(
        workflow: Workflow,
        input: InputArtifact,
    ): PreparedInputArtifact {
        // The file name must be a single plain file name before it is used as a path
        // segment.
        if (!isSingleFileName(input.fileName)) {
            fail("INVALID_INPUT_ARTIFACT", "Dashboard input names must be a single safe file name.")
        }
        // Drops parameters and case, so "Application/JSON; charset=utf-8" becomes
        // "application/json".
        val mediaType = input.mediaType.lowercase().substringBefore(';').trim()
        if (mediaType !in ActionSafety.allowedMediaTypes) {
            fail("INVALID_INPUT_ARTIFACT", "Dashboard workflow inputs must be JSON or CSV.")
        }
        // Any allowed media type other than application/json must end in .csv.
        val extensionMatches = when (mediaType) {
            "application/json" -> input.fileName.endsWith(".json", ignoreCase = true)
            else -> input.fileName.endsWith(".csv", ignoreCase = true)
        }
        if (!extensionMatches) {
            fail("INVALID_INPUT_ARTIFACT", "The dashboard input file extension must match its JSON or CSV media type.")
        }
        // The size is counted in UTF-8 bytes, not characters, against 1,048,576 bytes, which is 1
        // MiB.
        if (input.content.toByteArray(Charsets.UTF_8).size > 1_048_576) {
            fail("INPUT_ARTIFACT_TOO_LARGE", "The dashboard input is larger than 1 MiB.")
        }
        if (
            mediaType == "application/json" &&
            runCatching { Json.parseToJsonElement(input.content) }.isFailure
        ) {
            fail("INVALID_INPUT_ARTIFACT", "The dashboard input is not valid JSON.")
        }
        // The workflow id is checked before it becomes a path segment of the target.
        if (!ActionSafety.identifierPattern.matches(workflow.id)) {
            fail("INVALID_INPUT_TARGET", "This workflow id cannot be used for dashboard input artifacts.")
        }
        val target = File(
            projectRoot,
            ".ipek/dashboard/inputs/${workflow.id}/${input.fileName}",
        )
        val safeTarget = requireSafeInputPath(target)
        // Relative binding paths are resolved against the project root before canonical comparison
        // with the target, and a canonicalization error counts as no match.
        val keys = workflow.inputBindings.filter { binding ->
            pathsOf(binding.binding).any { rawPath ->
                val file = File(rawPath).let { if (it.isAbsolute) it else File(projectRoot, rawPath) }
                runCatching { file.canonicalFile == safeTarget }.getOrDefault(false)
            }
        }.map { it.workerId to it.inputPortId }.toSet()
        if (keys.isEmpty()) {
            fail(
                "INPUT_TARGET_NOT_DECLARED",
                "The workflow must declare '.ipek/dashboard/inputs/${workflow.id}/${input.fileName}' as a file input.",
            )
        }
        return PreparedInputArtifact(
            targetPath = safeTarget.absolutePath,
            mediaType = mediaType,
            content = input.content,
            bindingKeys = keys,
        )
    }

    private fun writeInputFile(input: PreparedInputArtifact) {
        // Checks the stored path again at write time, because the directory tree may have changed
        // since validation.
        val target = requireSafeInputPath(File(input.targetPath))
        target.parentFile?.mkdirs()
        // The temporary file is created in the target's own directory, so the move stays on one
        // filesystem.
        val temporary = File.createTempFile(".${target.name}.", ".tmp", target.parentFile)
        try {
            temporary.writeText(input.content)
            runCatching {
                Files.move(
                    temporary.toPath(),
                    target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            }.getOrElse {
                // Falls back to a plain replace when the filesystem cannot move atomically.
                Files.move(
                    temporary.toPath(),
                    target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                )
            }
        } finally {
            // After a successful move the temporary file no longer exists and this delete does
            // nothing; after a failed write or move it removes the leftover file.
            temporary.delete()
        }
    }

    /**
     * Rejects blank names, "." and "..", and any name with a slash, backslash, colon or control
     * character; for example, "a/b.csv" and "C:x.csv" both fail.
     */
    private fun isSingleFileName(name: String): Boolean =
        name.isNotBlank() && name != "." && name != ".." &&
            name.none { it == '/' || it == '\\' || it == ':' || it.isISOControl() }

    /**
     * Only user-file paths from UserFiles and Mixed bindings count; every other binding kind
     * contributes no paths.
     */
    private fun pathsOf(binding: InputBinding): List<String> = when (binding) {
        is InputBinding.UserFiles -> binding.paths
        is InputBinding.Mixed -> binding.userFiles
        else -> emptyList()
    }

    /**
     * The canonical target must lie strictly below the canonical input root, and the root itself
     * must lie inside the project. Canonicalization resolves links, so the walk below checks the
     * normalized path one component at a time from the project root. It fails at the first
     * existing component that is a symbolic link.
     */
    private fun requireSafeInputPath(target: File): File {
        val projectCanonical = projectRoot.canonicalFile
        val inputRoot = File(projectCanonical, ".ipek/dashboard/inputs")
        val normalized = target.absoluteFile.toPath().normalize()
        val canonicalInputRoot = inputRoot.canonicalFile
        val canonicalTarget = target.canonicalFile
        if (
            !canonicalInputRoot.toPath().startsWith(projectCanonical.toPath()) ||
            !canonicalTarget.toPath().startsWith(canonicalInputRoot.toPath()) ||
            canonicalTarget == canonicalInputRoot
        ) {
            fail("INVALID_INPUT_TARGET", "The dashboard input target is not a safe project file.")
        }
        var current = projectCanonical.toPath()
        projectCanonical.toPath().relativize(normalized).forEach {
            current = current.resolve(it)
            if (Files.exists(current) && Files.isSymbolicLink(current)) {
                fail("INVALID_INPUT_TARGET", "Dashboard input paths cannot contain symbolic links.")
            }
        }
        return canonicalTarget
    }

    /**
     * Returns Nothing, so a call can end an elvis expression or a branch without a dummy value.
     */
    private fun fail(code: String, message: String): Nothing =
        throw DashboardException(code, message)

    /**
     * Pairs a workflow with its pinned artifacts, both read from the same consistent read.
     */
    private data class WorkflowSnapshot(
        val workflow: Workflow,
        val pins: List<PinnedArtifact>,
    )
}
