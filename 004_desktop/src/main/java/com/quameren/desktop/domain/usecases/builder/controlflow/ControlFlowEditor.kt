/*
 * Edits and inspects the flow-control part of a workflow: Routes with their matching Joins,
 * control connections, exclusive input groups and the run start. Each editing method builds a
 * changed copy of the Workflow and passes it to requireValidGraph, which runs ControlFlowValidator
 * and throws IllegalArgumentException on the first blocking error. Callers therefore get either a
 * FlowEditResult holding the new workflow with its analysed graph, or an exception. Route contents
 * are checked by validateRoute before any graph analysis. Read-only methods list decision sources
 * and fact definitions, dry-run or preview a Route against files, and explain a stored decision
 * from a run directory with its labels redacted.
 */
package com.quameren.desktop.domain.usecases.builder.controlflow

import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.models.builder.ArtifactFactKind
import com.quameren.desktop.domain.models.builder.CanvasItemKind
import com.quameren.desktop.domain.models.builder.CanvasItemMetadata
import com.quameren.desktop.domain.models.builder.CanvasPosition
import com.quameren.desktop.domain.models.builder.ControlOutputRef
import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.desktop.domain.models.builder.PredicateClause
import com.quameren.desktop.domain.models.builder.PredicateCombinator
import com.quameren.desktop.domain.models.builder.PredicateGroup
import com.quameren.desktop.domain.models.builder.PredicateLiteral
import com.quameren.desktop.domain.models.builder.PredicateOperand
import com.quameren.desktop.domain.models.builder.PredicateOperator
import com.quameren.desktop.domain.models.builder.PredicateValueType
import com.quameren.desktop.domain.models.builder.RouteDecisionSource
import com.quameren.desktop.domain.models.builder.RouteKind
import com.quameren.desktop.domain.models.builder.RoutePath
import com.quameren.desktop.domain.models.builder.RoutePathTerminal
import com.quameren.desktop.domain.models.builder.RunStart
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.models.builder.WorkflowExclusiveInputGroup
import com.quameren.desktop.domain.models.builder.WorkflowNodeRef
import com.quameren.desktop.domain.usecases.builder.WorkflowRunStore
import com.quameren.desktop.domain.usecases.builder.WorkflowRunStore2
import com.quameren.desktop.redaction.Redactor
import com.quameren.workerplugin.sdk.domain.ArtifactCardinality
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import com.quameren.workerplugin.sdk.domain.OutputPortRef
import java.io.File
import java.util.UUID

/**
 * Stateless apart from its collaborators: every method takes the workflow to act on and returns a
 * new result, so one instance can serve any number of workflows. The run store and redactor are
 * used only by explainRouteDecision.
 */
class ControlFlowEditor(
    private val workerTypes: WorkerTypeRegistry,
    private val decisionReader: WorkflowRunStore = WorkflowRunStore(),
    private val sanitizer: Redactor = Redactor()
) {
    /**
     * One validator shared by analyze, requireValidGraph, checkRouteSource, dryRunRoute and
     * previewRoute, so all of them judge a graph by the same rules.
     */
    private val graphAnalyzer = ControlFlowValidator(workerTypes)

    /** Analyzes the workflow's flow-control graph. */
    fun analyze(workflow: Workflow): ControlFlowGraph = graphAnalyzer.analyze(workflow)

    /**
     * Lists the sources a Route can decide on, marking those that would make
     * the Route invalid, including ones that would create a scheduling cycle.
     */
    fun buildSourceOptions(
        workflow: Workflow,
        pinnedArtifacts: List<PinnedArtifact>,
        routeId: String?,
    ): List<LabeledSource> {
        // A null routeId means no Route context, so options are judged only on worker contracts.
        // An ID that names a Join or nothing at all throws.
        val route = routeId?.let { id ->
            workflow.controls.firstOrNull { it.id == id } as? WorkflowControl.Route
                ?: throw IllegalArgumentException("Route not found: $id")
        }
        // True when any clause uses a fact other than EXISTS or COUNT, or any contract field. Such
        // a Route needs exactly one artifact, so MANY ports and per-item workers are refused.
        val artifactOnly = route != null && hasNonCountFactClause(route)
        // True when any clause reads a contract field. Only FILE ports can then serve as the
        // source.
        val structuredOnly = route != null && hasContractFieldClause(route)

        // Each worker contributes one option per output port. A worker whose type is not
        // registered contributes a single unavailable option with port id "unknown".
        val workerOptions = workflow.workers.flatMap { worker ->
            val schema = workerTypes.find(worker.workerTypeId)?.schema
            if (schema == null) {
                listOf(
                    LabeledSource(
                        ref = RouteDecisionSource.WorkerOutput(OutputPortRef(worker.id, "unknown")),
                        category = "worker_output",
                        label = worker.effectiveDisplayName,
                        provenance = "current_run_worker",
                        artifactKind = ArtifactKind.FILE,
                        cardinality = ArtifactCardinality.SINGLE,
                        available = false,
                        reason = "Worker contract is unavailable; install or load its pinned version first.",
                    )
                )
            } else {
                // Each port is tested in a fixed order: contract rules first, then a full graph
                // check for the remaining ports.
                schema.effectiveOutputPorts().map { port ->
                    val candidate = RouteDecisionSource.WorkerOutput(
                        OutputPortRef(worker.id, port.id)
                    )
                    // A port is incompatible with a fact-reading Route if it can publish more than
                    // one artifact, or if the worker itemizes its work per item, even when the
                    // port itself is SINGLE.
                    val contractIncompatible = artifactOnly &&
                        (port.cardinality != ArtifactCardinality.SINGLE ||
                            worker.config.itemization.isPerItem)
                    val structuredIncompatible = structuredOnly &&
                        port.kind != ArtifactKind.FILE
                    // The graph check is skipped when there is no Route, or when a contract rule
                    // already rejects the port. This matters because checkRouteSource analyses the
                    // whole workflow once per port.
                    val blocked = if (route == null || contractIncompatible ||
                        structuredIncompatible
                    ) {
                        null
                    } else {
                        checkRouteSource(workflow, route, candidate)
                    }
                    // A port is available only if it passes both contract rules and the graph
                    // check.
                    val available = !contractIncompatible && !structuredIncompatible && blocked == null
                    LabeledSource(
                        ref = candidate,
                        category = "worker_output",
                        label = "${worker.effectiveDisplayName} · ${port.label}",
                        provenance = "current_run_worker",
                        artifactKind = port.kind,
                        cardinality = port.cardinality,
                        available = available,
                        reason = when {
                            // Reasons are picked in priority order. A graph error such as a cycle
                            // wins over the structured-field message, and the structured-field
                            // message wins over the fact message.
                            available ->
                                "Available after this worker publishes a validated output manifest."
                            blocked != null -> blocked
                            structuredOnly ->
                                "Structured fields require one non-itemized file output."
                            else ->
                                "NAME, EXTENSION, KIND, FORMAT_ID, and SIZE_BYTES require one non-itemized artifact; use COUNT/EXISTS for MANY outputs."
                        },
                    )
                }
            }
        }
        // One more than the cap is taken, so at most one left-out pinned artifact can become the
        // trailing overflow option.
        val artifactOptions = pinnedArtifacts.take(201).map { pinned ->
            val available = !structuredOnly || pinned.kind == ArtifactKind.FILE
            // The label falls back from a non-blank pinned label, to the last segment of the
            // run-relative path, to the manifest id.
            LabeledSource(
                ref = RouteDecisionSource.PinnedArtifact(pinned.toRef()),
                category = "pinned_artifact",
                label = pinned.label?.takeIf { it.isNotBlank() }
                    ?: pinned.runRelativePath?.substringAfterLast('/')
                    ?: pinned.artifactManifestId,
                provenance = "retained_run:${pinned.runId}",
                artifactKind = pinned.kind,
                cardinality = ArtifactCardinality.SINGLE,
                available = available,
                reason = if (available) {
                    "Pinned historical artifact."
                } else "Structured fields require one file artifact.",
            )
        }
        // At most 200 options; pinned artifacts keep up to half of them.
        val reservedArtifacts = artifactOptions.take(200 / 2)
        // Workers fill whatever the reserved artifacts leave. For example, with 250 worker options
        // and 150 artifacts, 100 are reserved, so 100 workers are shown.
        val shownWorkers = workerOptions.take(200 - reservedArtifacts.size)
        // Artifacts then take the room left by workers, which can exceed the reserve. With 30
        // worker options and 201 artifacts, 30 workers and 170 artifacts are shown.
        val shownArtifacts = artifactOptions.take(200 - shownWorkers.size)
        // The first option left out, if any, is appended after the cap.
        val overflow = workerOptions.getOrNull(shownWorkers.size)
            ?: artifactOptions.getOrNull(shownArtifacts.size)
        // In the first example the result has 201 entries: 100 workers, 100 artifacts, and worker
        // 100 as the overflow. A worker overflow is preferred over an artifact one.
        return shownWorkers + shownArtifacts + listOfNotNull(overflow)
    }

    /**
     * Describes the seven artifact facts a predicate can test. Each definition's operator list
     * comes from RouteEvaluator2, so this list cannot drift from what evaluation accepts.
     */
    fun factDefinitions(): List<FactDefinition> {
        // Keys take the form "fact:" plus the enum name, for example "fact:SIZE_BYTES". Operators
        // are sorted by enum ordinal to give a stable order.
        fun named(kind: ArtifactFactKind, label: String, value: PredicateValueType) =
            FactDefinition(
                key = "fact:${kind.name}",
                label = label,
                valueType = value,
                clauses = RouteEvaluator2().allowedOperators(PredicateOperand.ArtifactFact(kind))
                    .sortedBy { it.ordinal }
            )

        // COUNT and SIZE_BYTES take decimal values. The other facts, EXISTS included, are typed as
        // text.
        return listOf(
            named(ArtifactFactKind.EXISTS, "Artifact exists", PredicateValueType.TEXT),
            named(ArtifactFactKind.COUNT, "Artifact count", PredicateValueType.DECIMAL),
            named(ArtifactFactKind.KIND, "Artifact kind", PredicateValueType.TEXT),
            named(ArtifactFactKind.FORMAT_ID, "Format", PredicateValueType.TEXT),
            named(ArtifactFactKind.EXTENSION, "File extension", PredicateValueType.TEXT),
            named(ArtifactFactKind.NAME, "File name", PredicateValueType.TEXT),
            named(ArtifactFactKind.SIZE_BYTES, "Size in bytes", PredicateValueType.DECIMAL),
        )
    }

    /**
     * Creates a Route together with its Join, plus a canvas item for each. Omitted IDs, name,
     * paths and positions are generated.
     */
    fun addRoute(
        workflow: Workflow,
        kind: RouteKind,
        source: RouteDecisionSource,
        paths: List<RoutePath>? = null,
        routeId: String? = null,
        joinId: String? = null,
        name: String? = null,
        routePosition: CanvasPosition? = null,
        joinPosition: CanvasPosition? = null,
        allowUnconnected: Boolean = false,
    ): FlowEditResult {
        // Joins exist only as the partner of a Route, so this entry point never creates one on its
        // own.
        require(kind != RouteKind.JOIN_PATHS) {
            "A Join is created only with its owning Route."
        }
        // Caller-supplied IDs are kept so a client can refer to the new controls before the result
        // returns. Both kinds must still be canonical lower-case UUIDs.
        val newRouteId = routeId ?: UUID.randomUUID().toString()
        val newJoinId = joinId ?: UUID.randomUUID().toString()
        requireCanonicalUuid(newRouteId, "Route")
        requireCanonicalUuid(newJoinId, "Join")
        // The two IDs must differ from each other and from every worker and control already in the
        // workflow. Duplicate IDs would make lookups by id ambiguous.
        require(newRouteId != newJoinId &&
            workflow.workers.none { it.id == newRouteId || it.id == newJoinId } &&
            workflow.controls.none { it.id == newRouteId || it.id == newJoinId }
        ) { "Requested Route/Join IDs must be unique in this workflow." }
        // A blank or whitespace-only name falls back to "Condition" for CONDITION and "Route"
        // otherwise.
        val routeName = name?.trim()?.takeIf { it.isNotEmpty() }
            ?: if (kind == RouteKind.CONDITION) "Condition" else "Route"
        val route = WorkflowControl.Route(
            id = newRouteId,
            name = routeName,
            decisionSource = source,
            paths = paths ?: buildPresetPaths(kind),
            matchingJoinId = newJoinId,
        )
        // Validating before building means a bad name or predicate fails without any graph
        // analysis.
        validateRoute(route)
        val join = WorkflowControl.Join(id = newJoinId, routeId = newRouteId)
        // With no positions given, the Route takes the next free grid slot and the Join sits 620
        // units to its right on the same row.
        val routeCanvasPosition = routePosition ?: nextCanvasPosition(workflow)
        val joinCanvasPosition = joinPosition
            ?: CanvasPosition(routeCanvasPosition.x + 620f, routeCanvasPosition.y)
        val result = workflow.copy(
            controls = workflow.controls + route + join,
            canvasItems = workflow.canvasItems + listOf(
                CanvasItemMetadata(
                    id = "control_${route.id}",
                    kind = CanvasItemKind.CONTROL,
                    title = route.name,
                    position = routeCanvasPosition,
                    controlId = route.id,
                ),
                CanvasItemMetadata(
                    id = "control_${join.id}",
                    kind = CanvasItemKind.CONTROL,
                    title = join.name,
                    position = joinCanvasPosition,
                    controlId = join.id,
                ),
            ),
            updatedAt = System.currentTimeMillis()
        )
        // allowUnconnected lets a freshly added Route pass while its paths are not yet wired to
        // anything.
        return requireValidGraph(result, allowUnconnected)
    }

    /**
     * Replaces a stored Route. Any path the new version drops must be declared, so that callers
     * cannot lose paths by accident.
     */
    fun updateRoute(
        workflow: Workflow,
        route: WorkflowControl.Route,
        replaceAllPaths: Boolean = false,
        removedPathIds: Set<String> = emptySet(),
        allowUnconnected: Boolean = false,
    ): FlowEditResult {
        // The stored Route is the baseline for the checks below. An ID that belongs to a Join is
        // rejected like a missing one.
        val previous = workflow.controls.firstOrNull { it.id == route.id } as? WorkflowControl.Route
            ?: throw IllegalArgumentException("Route not found: ${route.id}")
        // The Route–Join pairing is fixed at creation. Changing it here would leave the stored
        // Join pointing at a Route that no longer names it.
        require(route.matchingJoinId == previous.matchingJoinId) {
            "A Route cannot change its matching Join."
        }
        val oldPathIds = previous.paths.map { it.id }.toCollection(LinkedHashSet())
        val newPathIds = route.paths.map { it.id }.toCollection(LinkedHashSet())
        // Path IDs present before and absent now. For example, old {a,b,c} and new {a,c} gives
        // {b}.
        val explicitlyRemoved = oldPathIds - newPathIds
        // Without replaceAllPaths, removedPathIds must equal the dropped set exactly. For the
        // example above, {b} passes, while {} or {b,d} fails.
        require(replaceAllPaths || explicitlyRemoved == removedPathIds) {
            "update_route omitted path IDs ${explicitlyRemoved.sorted().joinToString()}; supply removedPathIds exactly or set replaceAllPaths=true."
        }
        validateRoute(route)
        return requireValidGraph(workflow.updateRoute(route), allowUnconnected)
    }

    /**
     * Only Routes can be removed directly; the matching Join goes with its Route through
     * removeRoutePair.
     */
    fun removeControl(workflow: Workflow, controlId: String): FlowEditResult {
        val control = workflow.controls.firstOrNull { it.id == controlId }
            ?: throw IllegalArgumentException("Flow control not found: $controlId")
        val result = when (control) {
            is WorkflowControl.Join -> throw IllegalArgumentException(
                "Remove Route '${control.routeId}' to remove its matching Join."
            )
            is WorkflowControl.Route -> workflow.removeRoutePair(control.id)
        }
        // No allowUnconnected here, so a removal that leaves any path unconnected is refused.
        return requireValidGraph(result)
    }

    /**
     * Connects a Route path or Join output to a node; a connected Route path
     * is marked as continuing to that connection.
     */
    fun connectOutput(
        workflow: Workflow,
        from: ControlOutputRef,
        to: WorkflowNodeRef,
        allowUnconnected: Boolean = false,
    ): FlowEditResult {
        // Before the connection is added, the Route path is switched to CONNECTED, so the
        // validator sees a path that continues. Join outputs need no such change.
        val withContinuation = when (from) {
            is ControlOutputRef.RoutePathOutput -> {
                val route = workflow.controls.firstOrNull { it.id == from.routeId }
                    as? WorkflowControl.Route
                    ?: throw IllegalArgumentException("Route not found: ${from.routeId}")
                // Checked before the copy because the mapping below would otherwise silently
                // change nothing.
                require(route.paths.any { it.id == from.pathId }) {
                    "Route path not found: ${from.pathId}"
                }
                workflow.updateRoute(
                    route.copy(
                        paths = route.paths.map { path ->
                            if (path.id == from.pathId) {
                                path.copy(terminal = RoutePathTerminal.CONNECTED)
                            } else path
                        }
                    )
                )
            }
            is ControlOutputRef.JoinOutput -> workflow
        }
        // Both the terminal change and the new connection are validated together as one edit.
        return requireValidGraph(withContinuation.addControlConnection(from, to), allowUnconnected)
    }

    /**
     * Reads the recorded decision for one Route in one run and returns it with its text redacted
     * for display.
     */
    fun explainRouteDecision(
        workflow: Workflow,
        runsRoot: File,
        runId: String,
        routeId: String,
    ): RouteDecisionRecord {
        // Accepts for example "run_7" or "run_12", and rejects "run_0", "run_07" and anything
        // containing path separators.
        require(RUN_ID_PATTERN.matches(runId)) { "runId must look like run_N." }
        requireCanonicalUuid(routeId, "Route")
        // Both directories are canonicalised, so the comparison below works on resolved paths.
        val workflowDir = WorkflowRunStore2(runsRoot).workflowDirectory(workflow).canonicalFile
        val runDir = File(workflowDir, runId).canonicalFile
        // The run must be a direct child of this workflow's run directory and must exist as a
        // directory.
        require(runDir.parentFile == workflowDir && runDir.isDirectory) { "Run not found: $runId" }
        // A failed read becomes IllegalArgumentException, keeping the original cause and falling
        // back to a generic message when there is none.
        val decision = decisionReader.readRouteDecision(runDir, routeId).getOrElse {
            throw IllegalArgumentException(it.message ?: "Route decision is unavailable.", it)
        }
        // Labels are cut to 160 characters before redaction, and the source identity is replaced
        // outright. For clause values, only the prefix text is redacted.
        return decision.copy(
            routeLabel = sanitizer.redact(decision.routeLabel.take(160)),
            source = decision.source.copy(identity = "<redacted>"),
            pathEvaluations = decision.pathEvaluations.map { path ->
                path.copy(
                    label = sanitizer.redact(path.label.take(160)),
                    clauses = path.clauses.map { clause ->
                        clause.copy(
                            actual = clause.actual?.copy(prefix = sanitizer.redact(clause.actual.prefix)),
                            expected = clause.expected?.copy(prefix = sanitizer.redact(clause.expected.prefix)),
                        )
                    },
                )
            },
        )
    }

    /**
     * Dry-runs a Route against local artifacts. The Route is validated before
     * its source directory is loaded.
     */
    fun dryRunRoute(
        workflow: Workflow,
        route: WorkflowControl.Route,
        sourceDirectory: File,
        pinnedArtifacts: List<PinnedArtifact>,
        exists: Boolean,
    ): RouteOutcome {
        // Checking the Route's own rules first gives a precise error before any graph is built.
        validateRoute(route)
        // If the Route is stored it is replaced; if it is new, it is added with a bare matching
        // Join and no canvas items, just for analysis.
        val draft = workflow.let { current ->
            if (current.controls.any { it.id == route.id }) current.updateRoute(route) else current.copy(
                controls = current.controls + route +
                    WorkflowControl.Join(id = route.matchingJoinId, routeId = route.id)
            )
        }
        // Only errors tied to this Route block the dry run. Errors elsewhere in the workflow are
        // ignored.
        graphAnalyzer.analyze(draft).issues.firstOrNull { issue ->
            issue.severity == IssueSeverity.ERROR && issue.controlId == route.id
        }?.let { throw IllegalArgumentException(it.message) }
        // Evaluation resolves the Route's source against the given directory and the pinned
        // artifacts.
        return RouteEvaluator(
            RouteSourceResolver(
                root = sourceDirectory,
                artifacts = pinnedArtifacts,
            )
        ).evaluateRoute(route)
    }

    /**
     * Previews the path a Route (a draft or the stored one) would take on the project's files now,
     * for the builder's Route panel. The Route is checked as in [dryRunRoute] first.
     */
    fun previewRoute(
        project: Project,
        workflow: Workflow,
        route: WorkflowControl.Route,
        pinnedArtifacts: List<PinnedArtifact> = emptyList(),
    ): RoutePreview {
        // Same draft-building as dryRunRoute, but sources resolve against the project folder.
        validateRoute(route)
        val draft = if (workflow.controls.any { it.id == route.id }) workflow.updateRoute(route) else workflow.copy(
            controls = workflow.controls + route + WorkflowControl.Join(id = route.matchingJoinId, routeId = route.id)
        )
        // Unlike dryRunRoute, a missing source is tolerated when the Route still points at the
        // "input/choose-route-source" project path, as decided by isRouteSourceMissing.
        graphAnalyzer.analyze(draft).issues.firstOrNull { issue ->
            issue.severity == IssueSeverity.ERROR && issue.controlId == route.id && !isRouteSourceMissing(draft, issue)
        }?.let { throw IllegalArgumentException(it.message) }
        return RoutePreviewBuilder(
            RouteEvaluator(RouteSourceResolver(root = File(project.folderPath), artifacts = pinnedArtifacts)),
        ).buildPreview(route, includeDetails = true)
    }

    /**
     * Stores an exclusive input group only if the planner would derive the same group for this
     * Route.
     */
    fun addExclusiveInputGroup(
        workflow: Workflow,
        group: WorkflowExclusiveInputGroup,
    ): FlowEditResult {
        // The group id is checked first because it is the only field not compared with a planned
        // group.
        requireCanonicalUuid(group.id, "Exclusive input group")
        // A planned group matches on join, target worker, target port and the same set of sources,
        // so the caller may list the sources in any order.
        val derived = ExclusiveGroupPlanner(workerTypes).planGroups(workflow, group.routeId)
            .firstOrNull { candidate ->
                candidate.joinId == group.joinId &&
                    candidate.targetWorkerId == group.targetWorkerId &&
                    candidate.targetInputPortId == group.targetInputPortId &&
                    candidate.sources.toSet() == group.sources.toSet()
            }
            ?: run {
                // When nothing matches, the group is tried in a copy of the workflow, replacing
                // any group with the same id, to collect the validator's reasons for the refusal.
                val probe = workflow.copy(exclusiveInputGroups = workflow.exclusiveInputGroups
                    .filterNot { it.id == group.id } + group)
                // At most four ERROR issues tied to the Route or the target worker are reported. A
                // fixed sentence is used when none apply.
                val reasons = analyze(probe).issues
                    .filter { it.severity == IssueSeverity.ERROR &&
                        (it.controlId == group.routeId || it.workerId == group.targetWorkerId) }
                    .take(4)
                    .joinToString("; ") { "${it.code}: ${it.message}" }
                    .ifBlank { "the sources are not exact sibling-path outputs attached to the target port" }
                throw IllegalArgumentException("Exclusive input group is invalid: $reasons.")
            }
        // The stored group is built from the planned candidate under the caller's id, so fields
        // the caller may have supplied differently come from the planner.
        val stored = ExclusiveGroupFactory.create(derived, group.id)
        return requireValidGraph(
            workflow.copy(
                exclusiveInputGroups = workflow.exclusiveInputGroups
                    .filterNot { it.id == group.id } + stored,
                updatedAt = System.currentTimeMillis()
            )
        )
    }

    /**
     * Deletes a group by id. allowUnconnected lets the removal pass when it leaves paths that need
     * rewiring.
     */
    fun removeExclusiveInputGroup(
        workflow: Workflow,
        groupId: String,
        allowUnconnected: Boolean = false,
    ): FlowEditResult {
        // An unknown id throws rather than returning the workflow unchanged.
        require(workflow.exclusiveInputGroups.any { it.id == groupId }) {
            "Exclusive input group not found: $groupId"
        }
        return requireValidGraph(
            workflow.copy(
                exclusiveInputGroups = workflow.exclusiveInputGroups
                    .filterNot { it.id == groupId },
                updatedAt = System.currentTimeMillis()
            ),
            allowUnconnected
        )
    }

    /**
     * Makes a Route the point where a run begins. Only Route ids are accepted; Join ids are
     * refused.
     */
    fun assignRunStart(workflow: Workflow, routeId: String): FlowEditResult {
        require(workflow.controls.any { it.id == routeId && it is WorkflowControl.Route }) {
            "Route not found: $routeId"
        }
        return requireValidGraph(workflow.assignRunStart(RunStart.ControlStart(routeId)))
    }

    /**
     * Deletes one control connection. When that was the last link from a Route path, it also
     * returns the path to END_SUCCESSFULLY.
     */
    fun removeControlConnection(workflow: Workflow, connectionId: String): FlowEditResult {
        val connection = workflow.controlConnections.firstOrNull { it.id == connectionId }
            ?: throw IllegalArgumentException("Control connection not found: $connectionId")
        // Only Route path outputs carry a terminal to reset; for Join outputs this is null.
        val from = connection.from as? ControlOutputRef.RoutePathOutput
        val result = workflow.removeControlConnection(connectionId)
            .let { removed ->
                if (from == null || workflow.controlConnections.count { it.from == from } > 1) {
                    removed
                } else {
                    // The Route is looked up in the already-edited copy so the terminal change
                    // builds on the removal.
                    val route = removed.controls.firstOrNull { it.id == from.routeId }
                        as? WorkflowControl.Route
                        ?: throw IllegalArgumentException("Route not found: ${from.routeId}")
                    removed.updateRoute(
                        route.copy(
                            paths = route.paths.map { path ->
                                if (path.id == from.pathId) {
                                    path.copy(terminal = RoutePathTerminal.END_SUCCESSFULLY)
                                } else path
                            }
                        )
                    )
                }
            }
        return requireValidGraph(result)
    }

    /**
     * The only place edits are accepted. It throws on the first ERROR issue that is not excused;
     * warnings never block.
     */
    private fun requireValidGraph(
        workflow: Workflow,
        allowUnconnected: Boolean = false,
    ): FlowEditResult {
        val graph = graphAnalyzer.analyze(workflow)
        // allowUnconnected excuses just three wiring-related codes. A missing source on the chosen
        // project path is always excused, whatever the flag.
        graph.issues.firstOrNull { issue ->
            issue.severity == IssueSeverity.ERROR &&
                !(allowUnconnected && issue.code in setOf(
                    IssueCode.PATH_UNCONNECTED,
                    IssueCode.PATH_OUTPUT_MISSING_FOR_OUTCOME,
                    IssueCode.EXCLUSIVE_GROUP_REQUIRED,
                )) &&
                !isRouteSourceMissing(workflow, issue)
        }?.let { throw IllegalArgumentException(it.message ?: "Flow-control design is invalid.") }
        // The analysed graph is returned with the workflow so callers need not analyse it again.
        return FlowEditResult(workflow, graph)
    }

    /**
     * True only for ROUTE_SOURCE_MISSING on a Route whose source is the exact project path
     * "input/choose-route-source". Other sources, and other controls, return false.
     */
    private fun isRouteSourceMissing(
        workflow: Workflow,
        issue: ControlFlowIssue,
    ): Boolean {
        if (issue.code != IssueCode.ROUTE_SOURCE_MISSING) return false
        val route = workflow.controls.firstOrNull { it.id == issue.controlId } as? WorkflowControl.Route
            ?: return false
        return (route.decisionSource as? RouteDecisionSource.ProjectPath)
            ?.projectRelativePath == "input/choose-route-source"
    }

    /**
     * Checks rules that need only the Route itself: both IDs, name length and predicate validity.
     */
    private fun validateRoute(route: WorkflowControl.Route) {
        requireCanonicalUuid(route.id, "Route")
        requireCanonicalUuid(route.matchingJoinId, "Join")
        // Length is counted in code points, so a character outside the Basic Multilingual Plane
        // counts as 1, not as the 2 chars it takes in a String.
        val names = route.name.codePointCount(0, route.name.length)
        require(names <= 80) { "Route name has $names characters; maximum is 80." }
        // The evaluator's safeDetail becomes the exception message.
        RouteEvaluator2().findFailure(route)?.let { throw IllegalArgumentException(it.safeDetail) }
    }

    /**
     * CONDITION starts as "Matches" (artifact exists) plus "Otherwise". ROUTE starts as "Has
     * items" (COUNT > 0), "Is empty" (COUNT = 0) and "Otherwise".
     */
    private fun buildPresetPaths(kind: RouteKind): List<RoutePath> = when (kind) {
        RouteKind.CONDITION -> listOf(
            buildPath(
                "Matches",
                clause(ArtifactFactKind.EXISTS, PredicateOperator.EXISTS),
            ),
            fallbackPath(),
        )
        RouteKind.ROUTE -> listOf(
            buildPath(
                "Has items",
                clause(ArtifactFactKind.COUNT, PredicateOperator.GREATER_THAN, PredicateLiteral.parseDecimal("0")),
            ),
            buildPath(
                "Is empty",
                clause(ArtifactFactKind.COUNT, PredicateOperator.EQUALS, PredicateLiteral.parseDecimal("0")),
            ),
            fallbackPath(),
        )
        // addRoute rejects JOIN_PATHS before calling this, so this branch is not reached from
        // there.
        RouteKind.JOIN_PATHS -> error("Join has no independent preset")
    }

    /**
     * Each clause gets a fresh random id. EXISTS is built without an expected literal.
     */
    private fun clause(
        fact: ArtifactFactKind,
        operator: PredicateOperator,
        literal: PredicateLiteral? = null,
    ) = PredicateClause(
        id = UUID.randomUUID().toString(),
        operand = PredicateOperand.ArtifactFact(fact),
        operator = operator,
        expected = literal,
    )

    /**
     * Wraps one clause in an ALL group. The path ends successfully until connectOutput marks it
     * CONNECTED.
     */
    private fun buildPath(label: String, clause: PredicateClause) = RoutePath(
        id = UUID.randomUUID().toString(),
        label = label,
        predicate = PredicateGroup(PredicateCombinator.ALL, listOf(clause)),
        terminal = RoutePathTerminal.END_SUCCESSFULLY,
    )

    /**
     * Has no predicate.
     */
    private fun fallbackPath() = RoutePath(
        id = UUID.randomUUID().toString(),
        label = "Otherwise",
        terminal = RoutePathTerminal.END_SUCCESSFULLY,
    )

    /**
     * Each Route added here brings one Join, so the CONTROL item count is halved to get the Route
     * index. Slots fill three columns 360 apart, then rows 280 apart. Example: 8 control items
     * gives index 4, column 1 and row 1, so (720, 360).
     */
    private fun nextCanvasPosition(workflow: Workflow): CanvasPosition {
        val existing = workflow.canvasItems.count { it.kind == CanvasItemKind.CONTROL }
        val index = existing / 2
        return CanvasPosition(
            x = 360f + (index % 3) * 360f,
            y = 80f + (index / 3) * 280f,
        )
    }

    private fun requireCanonicalUuid(id: String, subject: String) {
        // Parsing and printing must give back the same string, so upper-case or unpadded forms
        // fail. Unparseable input becomes false instead of throwing.
        val canonical = runCatching { UUID.fromString(id).toString() == id }.getOrDefault(false)
        require(canonical) { "$subject ID must be a canonical lower-case UUID." }
    }

    /**
     * Paths without a predicate count as having no clauses.
     */
    private fun hasContractFieldClause(route: WorkflowControl.Route): Boolean = route.paths.any { path ->
        (path.predicate?.clauses ?: emptyList()).any {
            it.operand is PredicateOperand.ContractField
        }
    }

    /**
     * The when covers both operand kinds, so a contract field alone also makes this true.
     */
    private fun hasNonCountFactClause(route: WorkflowControl.Route): Boolean = route.paths.any { path ->
        (path.predicate?.clauses ?: emptyList()).any { clause ->
            when (val operand = clause.operand) {
                is PredicateOperand.ArtifactFact ->
                    operand.fact !in setOf(ArtifactFactKind.EXISTS, ArtifactFactKind.COUNT)
                is PredicateOperand.ContractField -> true
            }
        }
    }

    /**
     * Returns why using the candidate would break the graph, or null if it would not. The Route is
     * tried with the candidate swapped in as its source.
     */
    private fun checkRouteSource(
        workflow: Workflow,
        route: WorkflowControl.Route,
        candidate: RouteDecisionSource,
    ): String? {
        val trial = workflow.updateRoute(route.copy(decisionSource = candidate))
        // Any cycle counts, even one not attributed to this Route, since a new source can close a
        // cycle anywhere. Other errors must belong to this Route.
        return graphAnalyzer.analyze(trial).issues.firstOrNull { issue ->
            issue.severity == IssueSeverity.ERROR &&
                (issue.controlId == route.id || issue.code == IssueCode.CONTROL_CYCLE)
        }?.let {
            // Cycles get a fixed explanation; other errors pass on the validator's message.
            if (it.code == IssueCode.CONTROL_CYCLE) {
                "This output is downstream of the Route and would create a scheduling cycle."
            } else it.message
        }
    }

    private companion object {
        /**
         * Run directory names are "run_" followed by a positive number without leading zeros.
         */
        @JvmField
        val RUN_ID_PATTERN = Regex("^run_[1-9][0-9]*$")
    }
}
