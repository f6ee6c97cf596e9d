/*
 * Builds a preflight report for a workflow before any worker runs, by combining static validation,
 * a run plan and a per-port trial resolution of inputs. WorkflowValidator checks the whole
 * workflow, and WorkflowPlanner, given a lookup over the pinned artifacts, decides which workers
 * the run includes. When the plan has no blockers but skips workers, the run subset is validated
 * again, and whole-workflow errors that do not touch it are downgraded. Ports whose direct
 * bindings stand in for skipped upstream workers also get a warning. InputResolver then resolves
 * each bound port without upstream outputs, and every issue is merged and de-duplicated. Apart
 * from the registry, each call builds its validator, planner and resolver fresh, so calls share no
 * state.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.desktop.domain.models.builder.RunStart
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowInputBinding
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.workerplugin.sdk.domain.ArtifactCardinality
import com.quameren.workerplugin.sdk.domain.InputBinding
import com.quameren.workerplugin.sdk.domain.OutputPortRef
import com.quameren.workerplugin.sdk.domain.PinnedArtifactRef
import java.io.File

class PreflightCollector(
    private val workerTypes: WorkerTypeRegistry,
) {
    /**
     * Order matters here: the base validation and the plan come first, because the run workflow,
     * the downgrade pass and the input checks all depend on the plan's verdict.
     */
    fun collectPreflightReport(
        workflow: Workflow,
        projectDir: File?,
        pinnedArtifacts: List<PinnedArtifact>,
    ): WorkflowValidationResult {
        val validator = WorkflowValidator(workerTypes)
        val baseResult = validator.validate(workflow, projectDir)
        val artifactLookup = createArtifactResolver(pinnedArtifacts)
        val preview = WorkflowPlanner(
            workerTypes = workerTypes,
            artifactResolver = artifactLookup,
        ).plan(workflow)

        // With blockers the plan cannot say what would run, so later checks fall back to the full
        // workflow.
        val runWorkflow = if (preview.hasBlockers) workflow else preview.restrictWorkflow(workflow)
        // The second validation and the downgrade pass run only when the plan is clean and
        // actually skips workers; in every other case the base result passes through unchanged.
        val baseWithRunVerdict =
            if (!preview.hasBlockers && preview.skippedWorkerIds.isNotEmpty()) {
                filterBypassedIssues(
                    baseResult = baseResult,
                    runResult = validator.validate(runWorkflow, projectDir),
                    workflow = workflow,
                    runWorkflow = runWorkflow,
                )
            } else {
                baseResult
            }
        // Each planner blocker becomes an ERROR carrying the planner's reason text, so a blocked
        // plan always shows up as an error.
        val planBlockers = preview.blockers.map { blocker ->
            WorkflowValidationIssue(
                code = PlanIssueCode.RUN_PLAN_BLOCKED,
                severity = IssueSeverity.ERROR,
                message = blocker.reason,
                workerId = blocker.workerId,
            )
        }
        // Planner warnings become WARNINGs with a fixed prefix, so they can sit beside the input
        // check's own OPTIONAL_INPUT_UNRESOLVED warnings without looking identical.
        val planWarnings = preview.warnings.map { warning ->
            WorkflowValidationIssue(
                code = PlanIssueCode.OPTIONAL_INPUT_UNRESOLVED,
                severity = IssueSeverity.WARNING,
                message = "Optional input will be empty for this run. ${warning.reason}",
                workerId = warning.workerId,
            )
        }
        // The adjusted result is passed in so that ports already listed in its errors with both a
        // worker and a port id are not checked a second time.
        val inputIssues = collectInputIssues(runWorkflow, projectDir, artifactLookup, baseWithRunVerdict)
        val combined = baseWithRunVerdict.issues + planBlockers + planWarnings + inputIssues
        // De-duplication uses code, severity, worker, port and message, and null ids count as
        // empty strings. Two issues that differ only in message both survive, while an exact
        // repeat from two stages is kept once, at its first position.
        return WorkflowValidationResult(
            combined.distinctBy { issue ->
                listOf(
                    issue.code.name,
                    issue.severity.name,
                    issue.workerId.orEmpty(),
                    issue.portId.orEmpty(),
                    issue.message,
                )
            },
        )
    }

    /**
     * Merges the run-subset validation into the full-workflow result: run issues come first, then
     * base issues that the run does not repeat, then one replacement warning per bypassed port.
     */
    private fun filterBypassedIssues(
        baseResult: WorkflowValidationResult,
        runResult: WorkflowValidationResult,
        workflow: Workflow,
        runWorkflow: Workflow,
    ): WorkflowValidationResult {
        val runStartLabel = describeRunStart(workflow)
        val replacedPorts = collectBypassedSources(workflow, runWorkflow)
        // Keys leave out severity and message, so a run issue with the same code, worker and port
        // hides the base issue even if the wording differs.
        val keysBlockingRun = runResult.issues.map { issue -> issueKey(issue) }.toSet()
        val filteredBase = baseResult.issues
            .filterNot { issue -> issueKey(issue) in keysBlockingRun }
            .mapNotNull { issue ->
                val issuePort = issue.workerId?.let { workerId -> issue.portId?.let { portId -> workerId to portId } }
                when {
                    // Cardinality and additive-merge issues on a port that gets a skipped-source
                    // warning are dropped, because that warning already describes the conflict.
                    // This case is tested before the others, so it wins even for errors.
                    issue.code in MERGEABLE_ISSUE_CODES &&
                        issuePort != null && replacedPorts.containsKey(issuePort) ->
                        null
                    // Basic invalidity keeps its original severity, whichever worker it names.
                    issue.code == PlanIssueCode.BASIC_WORKFLOW_INVALID -> issue
                    // Any other error left over does not occur in the run subset, so it is kept
                    // only as a warning that names where the run starts.
                    issue.severity == IssueSeverity.ERROR ->
                        issue.copy(
                            severity = IssueSeverity.WARNING,
                            message = "Does not affect this run, which starts at $runStartLabel. ${issue.message}",
                        )
                    else -> issue
                }
            }
        // Ports come from the run workflow's bindings, and first requires a worker with that id in
        // the full workflow.
        val mergeWarnings = replacedPorts.map { (targetPort, sources) ->
            val (workerId, portId) = targetPort
            val worker = workflow.workers.first { it.id == workerId }
            val workerType = workerTypes.find(worker.workerTypeId)
            val port = workerType
                ?.schema
                ?.effectiveInputPorts()
                ?.firstOrNull { it.id == portId }
            val skippedSources = sources.joinToString { source -> describeWorker(workflow, source) }
            // A port without schema, or one that is not SINGLE, gets the merge wording. For
            // example, one direct binding plus one skipped connection on a SINGLE port gives two
            // artifacts where one is allowed.
            val cardinalityDetail = if (port?.cardinality == ArtifactCardinality.SINGLE) {
                "one artifact too many for this single input, so it would fail"
            } else {
                "merged into this input"
            }
            WorkflowValidationIssue(
                code = PlanIssueCode.SKIPPED_SOURCE_REPLACED,
                severity = IssueSeverity.WARNING,
                message =
                "This run starts at $runStartLabel and skips $skippedSources, so the direct " +
                    "binding on input '${port?.label ?: portId}' of '${worker.effectiveDisplayName}' " +
                    "supplies it instead. A whole-workflow run would give this input both: " +
                    "$cardinalityDetail. Change this binding and the run start back together.",
                workerId = workerId,
                portId = portId,
            )
        }
        return WorkflowValidationResult(runResult.issues + filteredBase + mergeWarnings)
    }

    /**
     * Uses the display name when the worker or control is found and the raw id otherwise, so a
     * stale id still produces readable text.
     */
    private fun describeRunStart(workflow: Workflow): String =
        when (val start = workflow.runStart) {
            RunStart.WorkflowStart -> "the whole workflow"
            is RunStart.WorkerStart -> {
                val name = workflow.workers.firstOrNull { it.id == start.workerId }
                    ?.effectiveDisplayName ?: start.workerId
                "'$name'"
            }
            is RunStart.ControlStart -> {
                val name = workflow.controls.firstOrNull { it.id == start.controlId }
                    ?.name ?: start.controlId
                "Route '$name'"
            }
        }

    /**
     * Identity used only to match base issues against run issues; null ids map to empty strings.
     */
    private fun issueKey(issue: WorkflowValidationIssue): List<String> =
        listOf(issue.code.name, issue.workerId.orEmpty(), issue.portId.orEmpty())

    // Maps each directly bound port of the run to the skipped workers that would also feed it in a whole-workflow run.
    private fun collectBypassedSources(
        workflow: Workflow,
        runWorkflow: Workflow,
    ): Map<Pair<String, String>, List<String>> {
        // Example: the run holds B, A is skipped, A connects into B.in, and B.in also binds a
        // pinned artifact; the result is (B, in) mapped to [A].
        val runWorkerIds = runWorkflow.workers.map { it.id }.toSet()
        // Skipped sources come both from connections and from worker-output refs inside bindings,
        // since either would feed the port in a whole-workflow run.
        val allSources = buildList {
            workflow.effectiveConnections()
                .filter { it.toWorkerId in runWorkerIds && it.fromWorkerId !in runWorkerIds }
                .forEach { add(Triple(it.toWorkerId, it.toInputPortId, it.fromWorkerId)) }
            workflow.inputBindings
                .filter { it.workerId in runWorkerIds }
                .forEach { binding ->
                    binding.binding.workerOutputRefs()
                        .filter { it.workerId !in runWorkerIds }
                        .forEach { add(Triple(binding.workerId, binding.inputPortId, it.workerId)) }
                }
        }
        // Only ports whose run binding still has user files, folders or pinned artifacts after
        // dropping worker outputs count. User files are always included here, whatever projectDir
        // is.
        val resolvableRunPorts = runWorkflow.inputBindings
            .filter { it.filterInputBinding(includeUserFiles = true) != null }
            .map { it.workerId to it.inputPortId }
            .toSet()
        return allSources
            .filter { (toWorkerId, toPortId, _) -> (toWorkerId to toPortId) in resolvableRunPorts }
            .groupBy({ (workerId, portId, _) -> workerId to portId }, { (_, _, fromWorkerId) -> fromWorkerId })
            .mapValues { (_, sources) -> sources.distinct() }
    }

    /**
     * True when anything upstream, either a connection or a binding's worker-output ref, feeds the
     * port, even if that source resolves to nothing before execution.
     */
    private fun hasIncomingSource(
        workflow: Workflow,
        workerId: String,
        portId: String,
    ): Boolean =
        workflow.effectiveConnections().any { it.toWorkerId == workerId && it.toInputPortId == portId } ||
            workflow.inputBindings.any {
                it.workerId == workerId && it.inputPortId == portId && it.binding.hasWorkerOutputRefs()
            }

    /**
     * True only if some binding on the port still holds a source after worker outputs are removed,
     * and after user paths are removed when includeUserFiles is false.
     */
    private fun hasResolvableBinding(
        workflow: Workflow,
        workerId: String,
        portId: String,
        includeUserFiles: Boolean,
    ): Boolean =
        workflow.inputBindings.any {
            it.workerId == workerId &&
                it.inputPortId == portId &&
                it.filterInputBinding(includeUserFiles) != null
        }

    /**
     * Returns a copy where the target port keeps only sources that resolve without running
     * upstream workers. Other ports keep their connections and bindings, and a binding left empty
     * is dropped by mapNotNull.
     */
    private fun withPortSourcesCleared(
        workflow: Workflow,
        workerId: String,
        portId: String,
        includeUserFiles: Boolean,
    ): Workflow =
        workflow.copy(
            connections = workflow.effectiveConnections().filterNot {
                it.toWorkerId == workerId && it.toInputPortId == portId
            },
            inputBindings = workflow.inputBindings.mapNotNull { binding ->
                if (binding.workerId != workerId || binding.inputPortId != portId) {
                    binding
                } else {
                    binding.filterInputBinding(includeUserFiles)
                }
            },
        )

    /**
     * Gives null when filtering leaves no source, so callers can treat the binding as absent.
     */
    private fun WorkflowInputBinding.filterInputBinding(
        includeUserFiles: Boolean,
    ): WorkflowInputBinding? =
        binding.filterBindingSources(includeUserFiles)?.let { copy(binding = it) }

    // Keeps only the sources that resolve without running upstream workers.
    private fun InputBinding.filterBindingSources(includeUserFiles: Boolean): InputBinding? =
        when (this) {
            is InputBinding.UserFiles -> takeIf { includeUserFiles && paths.isNotEmpty() }
            is InputBinding.UserFolders -> takeIf { includeUserFiles && paths.isNotEmpty() }
            is InputBinding.PinnedArtifacts -> takeIf { refs.isNotEmpty() }
            is InputBinding.WorkerOutputs -> null
            is InputBinding.Mixed -> copy(
                userFiles = if (includeUserFiles) userFiles else emptyList(),
                userFolders = if (includeUserFiles) userFolders else emptyList(),
                workerOutputs = emptyList(),
            ).takeIf { !it.isEmptyMixed() }
        }

    /**
     * Bindings of types other than WorkerOutputs and Mixed always answer false.
     */
    private fun InputBinding.hasWorkerOutputRefs(): Boolean = workerOutputRefs().isNotEmpty()

    private fun InputBinding.workerOutputRefs(): List<OutputPortRef> =
        when (this) {
            is InputBinding.WorkerOutputs -> refs
            is InputBinding.Mixed -> workerOutputs
            else -> emptyList()
        }

    /**
     * A Mixed binding counts as empty only when all four of its lists are empty.
     */
    private fun InputBinding.Mixed.isEmptyMixed(): Boolean =
        userFiles.isEmpty() &&
            userFolders.isEmpty() &&
            workerOutputs.isEmpty() &&
            pinnedArtifacts.isEmpty()

    /**
     * Pinned artifacts are indexed once by ref; when two artifacts share a ref, associateBy keeps
     * the later one.
     */
    private fun createArtifactResolver(
        artifacts: List<PinnedArtifact>,
    ): (List<PinnedArtifactRef>) -> List<PinnedArtifact> {
        val lookup = artifacts.associateBy { it.toRef() }
        return { refs -> resolveArtifacts(lookup, refs) }
    }

    /**
     * Trial-resolves each bound input port of the run workflow with upstream outputs removed, and
     * reports resolution problems plus optional ports that end up empty.
     */
    private fun collectInputIssues(
        workflow: Workflow,
        projectDir: File?,
        artifactResolver: (List<PinnedArtifactRef>) -> List<PinnedArtifact>,
        baseResult: WorkflowValidationResult,
    ): List<WorkflowValidationIssue> {
        // Without a project directory, relative user paths are resolved against the JVM working
        // directory.
        val resolveRoot = projectDir ?: File(System.getProperty("user.dir"))
        val previewRoot = resolveRoot.resolve(".ipek/design-preflight-no-run")
        val inputResolver = InputResolver(pinnedArtifactLookup = artifactResolver)
        val portsWithBindingErrors = baseResult.errors
            .mapNotNull { error ->
                val workerId = error.workerId
                val portId = error.portId
                if (workerId != null && portId != null) workerId to portId else null
            }
            .toSet()
        // With no project directory, user file and folder bindings are not treated as resolvable,
        // so ports bound only to them are skipped.
        val includeUserFiles = projectDir != null

        return workflow.workers.flatMap { worker ->
            val schema = workerTypes.find(worker.workerTypeId)?.schema ?: return@flatMap emptyList()
            schema.effectiveInputPorts().flatMap { port ->
                if (worker.id to port.id in portsWithBindingErrors) {
                    return@flatMap emptyList()
                }
                val hasBinding = hasResolvableBinding(
                    workflow = workflow,
                    workerId = worker.id,
                    portId = port.id,
                    includeUserFiles = includeUserFiles,
                )
                // Ports without a resolvable binding are left to the validator and the planner.
                if (!hasBinding) {
                    return@flatMap emptyList()
                }
                val preflightWorkflow = withPortSourcesCleared(
                    workflow = workflow,
                    workerId = worker.id,
                    portId = port.id,
                    includeUserFiles = includeUserFiles,
                )
                // Checked on the workflow before clearing, because clearing removes exactly the
                // upstream sources this looks for.
                val hasUpstreamSource = hasIncomingSource(
                    workflow = workflow,
                    workerId = worker.id,
                    portId = port.id,
                )
                // Resolution runs against the cleared copy, so only direct, pre-execution sources
                // can supply artifacts.
                val preflightArtifacts = inputResolver.resolveInputs(
                    instance = worker,
                    workflow = preflightWorkflow,
                    schema = schema,
                    userBaseDir = resolveRoot,
                    runFolder = previewRoot,
                ).artifacts(port.id)
                // The resolver may report on other ports of the worker, so only issues for this
                // worker and port are kept.
                val resolutionIssues = inputResolver.validateInputs(
                    instance = worker,
                    workflow = preflightWorkflow,
                    schema = schema,
                    userBaseDir = resolveRoot,
                    runFolder = previewRoot,
                )
                    .filter { it.workerId == worker.id && it.portId == port.id }
                    .map { issue -> toPreflightIssue(issue, worker, hasUpstreamSource) }
                // Example: an optional port bound to a pinned ref that the lookup does not know
                // resolves to zero artifacts and gets this warning.
                val optionalUnresolved = !port.isRequired(worker.config.parameters) &&
                    hasBinding &&
                    preflightArtifacts.isEmpty()
                val optionalIssue = if (optionalUnresolved) {
                    WorkflowValidationIssue(
                        code = PlanIssueCode.OPTIONAL_INPUT_UNRESOLVED,
                        severity = IssueSeverity.WARNING,
                        message = "Optional input '${port.label}' on '" +
                            "${worker.effectiveDisplayName}'" +
                            " has an attached source, but it does not resolve to any artifact for the current design.",
                        workerId = worker.id,
                        portId = port.id,
                    )
                } else {
                    null
                }
                resolutionIssues + listOfNotNull(optionalIssue)
            }
        }
    }

    /**
     * Translates resolution issues into preflight issues. A missing required input on a port that
     * also has an upstream source becomes a warning, since upstream output produced during
     * execution may still fill it.
     */
    private fun toPreflightIssue(
        issue: WorkflowInputResolutionIssue,
        worker: WorkerInstance,
        hasSource: Boolean,
    ): WorkflowValidationIssue {
        // Example: B.in is required, its pinned binding resolves to nothing, and A connects into
        // B.in; the result is a WARNING with OPTIONAL_INPUT_UNRESOLVED instead of an ERROR.
        val optionalUnresolved =
            issue.code == ItemizationIssueCode.MISSING_REQUIRED_INPUT && hasSource
        return WorkflowValidationIssue(
            code = when (issue.code) {
                ItemizationIssueCode.MISSING_REQUIRED_INPUT -> {
                    if (optionalUnresolved) {
                        PlanIssueCode.OPTIONAL_INPUT_UNRESOLVED
                    } else {
                        PlanIssueCode.MISSING_REQUIRED_INPUT
                    }
                }
                // Every other code maps one-to-one and always stays an ERROR with the resolver's
                // message.
                ItemizationIssueCode.CARDINALITY_MISMATCH -> PlanIssueCode.CARDINALITY_MISMATCH
                ItemizationIssueCode.ITEMIZATION_PORT_UNKNOWN -> PlanIssueCode.ITEMIZATION_INVALID
                ItemizationIssueCode.ITEMIZATION_PAIRING_UNSUPPORTED ->
                    PlanIssueCode.ITEMIZATION_PAIRING_UNSUPPORTED
            },
            severity = if (optionalUnresolved) IssueSeverity.WARNING else IssueSeverity.ERROR,
            message = if (optionalUnresolved) {
                "Attached input source on '${worker.effectiveDisplayName}' does not resolve now; " +
                    "an upstream worker output may still satisfy the required port during execution."
            } else {
                issue.message
            },
            workerId = issue.workerId,
            portId = issue.portId,
        )
    }

    /**
     * Refs missing from the lookup are dropped without notice, and the result keeps the order of
     * the refs.
     */
    private fun resolveArtifacts(
        lookup: Map<PinnedArtifactRef, PinnedArtifact>,
        refs: List<PinnedArtifactRef>,
    ): List<PinnedArtifact> = refs.mapNotNull { ref -> lookup[ref] }

    /**
     * Falls back to the raw id when no worker matches, and always wraps the result in single
     * quotes.
     */
    private fun describeWorker(workflow: Workflow, workerId: String): String {
        val worker = workflow.workers.firstOrNull { it.id == workerId }
        return "'${worker?.effectiveDisplayName ?: workerId}'"
    }

    private companion object {
        // Issue codes that a skipped-source warning on the same port replaces.
        private val MERGEABLE_ISSUE_CODES = setOf(
            PlanIssueCode.CARDINALITY_MISMATCH,
            PlanIssueCode.ADDITIVE_SOURCE_MERGE,
        )
    }
}
