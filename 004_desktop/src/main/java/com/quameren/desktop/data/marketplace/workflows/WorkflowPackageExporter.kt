/*
 * Turns an in-app workflow graph into a portable package description plus a list of files to copy
 * beside it. Along the way it collects notes, blockers, skipped pins and credential warnings. The
 * export entry point renumbers workers, controls and Route paths, maps every part of the graph
 * through the helpers below, and finally stamps a checksum on the result. The path helpers share
 * one ExportContext whose lists and name cache live for a single export call, so a source file met
 * twice is listed once and keeps one package path. The PackageKind picks the path rules: local
 * templates keep project-relative paths, marketplace packages copy samples, and project packages
 * copy into files/ and point at imports/.
 */
package com.quameren.desktop.data.marketplace.workflows

import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.models.builder.CanvasItemKind
import com.quameren.desktop.domain.models.builder.ControlOutputRef
import com.quameren.desktop.domain.models.builder.PredicateGroup
import com.quameren.desktop.domain.models.builder.PredicateLiteral
import com.quameren.desktop.domain.models.builder.PredicateOperand
import com.quameren.desktop.domain.models.builder.RouteDecisionSource
import com.quameren.desktop.domain.models.builder.RunStart
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.models.builder.WorkflowControlConnection
import com.quameren.desktop.domain.models.builder.WorkflowNodeRef
import com.quameren.desktop.domain.usecases.builder.controlflow.ControlFlowIssue
import com.quameren.desktop.domain.usecases.builder.controlflow.ControlFlowValidator
import com.quameren.desktop.workerplugins.schema.ParamField
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchema
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import com.quameren.workerplugin.sdk.domain.InputBinding
import com.quameren.workerplugin.sdk.domain.OutputPortRef
import com.quameren.workerplugin.sdk.domain.PinnedArtifactRef
import com.quameren.workerplugin.sdk.domain.WorkerConfig
import java.io.File

/**
 * Converts a [Workflow] into a portable package graph plus the files it must
 * carry. Local ids become `w1…`, `c1…` and `p1…`, and paths are rewritten
 * according to the [PackageKind].
 */
class WorkflowPackageExporter(
    private val workerTypes: WorkerTypeRegistry,
) {
    /**
     * Builds the whole package in one pass and does not stop at the first problem. Issues that
     * prevent publishing go to the blocker list and softer losses go to the dropped messages. The
     * payload is returned either way, so callers must check the blockers before writing anything.
     * The id maps are built before anything is mapped, since every later step translates
     * references through them.
     */
    fun export(
        workflow: Workflow,
        mode: PackageKind,
        projectRoot: File?,
        options: WorkflowExportOptions,
    ): ExportResult {
        // Collections filled during the export that become the lists of the returned ExportResult;
        // dropped messages and skipped pins are deduplicated at the end.
        val droppedMessages = mutableListOf<String>()
        val requiredCredentials = mutableListOf<PortableRequiredCredential>()
        val exportedFiles = mutableListOf<ExportedFile>()
        val pathNames = mutableMapOf<String, String>()
        val skippedPins = mutableListOf<String>()
        val scannerWarnings = mutableListOf<String>()
        val blockers = mutableListOf<String>()
        // The context holds these same list and map instances, so appends made by the path helpers
        // and appends made here land in one place. Required credentials and scanner warnings are
        // not in it and are handed to stripCredentials directly.
        val context = ExportContext(mode, options, projectRoot, pathNames, exportedFiles, droppedMessages, blockers, skippedPins)

        // An empty workflow is refused only when it has neither workers nor a Route. Otherwise the
        // basic graph check runs, and a failed Result becomes a blocker carrying its message.
        val hasRoute = workflow.controls.any { it is WorkflowControl.Route }
        if (workflow.workers.isEmpty() && !hasRoute) {
            blockers += "The workflow has no workers or Route to export."
        } else {
            workflow.validateBasic().onFailure { error ->
                blockers += "The workflow cannot be exported because its graph is invalid: ${error.message}"
            }
        }
        // The control-flow validator runs only when the workflow has controls, control edges or
        // exclusive input groups. Every issue is joined into one blocker, each formatted as code:
        // message.
        if (workflow.controls.isNotEmpty() || workflow.controlConnections.isNotEmpty() || workflow.exclusiveInputGroups.isNotEmpty()) {
            val controlFlow = ControlFlowValidator().validate(workflow)
            if (!controlFlow.isValid) {
                blockers += "The workflow cannot be exported because its flow controls are invalid: " +
                    controlFlow.issues.joinToString("; ") { issue -> describeIssue(issue) }
            }
        }

        // Portable ids follow list order starting at one, so the third worker becomes w3 and the
        // second control becomes c2. Route path ids restart for each Route, so two Routes can both
        // have p1; the map is keyed by the (route id, path id) pair to keep them apart.
        val workerIds = workflow.workers.mapIndexed { index, worker -> worker.id to "w${index + 1}" }.toMap()
        val controlIds = workflow.controls.mapIndexed { index, control -> control.id to "c${index + 1}" }.toMap()
        val routePathIds = workflow.controls.filterIsInstance<WorkflowControl.Route>()
            .flatMap { route -> route.paths.mapIndexed { index, path -> (route.id to path.id) to "p${index + 1}" } }
            .toMap()
        // Both package kinds scan for credentials; templates only when local credentials are cleared.
        val scrutinizeCredentials = mode == PackageKind.MARKETPLACE_PACKAGE ||
            mode == PackageKind.PROJECT_PACKAGE ||
            options.clearLocalCredentials

        // Each worker is checked for a pinned version, given a schema and stripped of credentials,
        // in that order. Its portable id is always present because workerIds was built from this
        // same list.
        val portableWorkers = workflow.workers.map { worker ->
            val portableId = workerIds.getValue(worker.id)
            val resolvedVersion = worker.workerVersion
            val versionProblem = when {
                resolvedVersion == null && mode == PackageKind.MARKETPLACE_PACKAGE ->
                    "Worker '${worker.effectiveDisplayName}' has no pinned version; marketplace packages require exact versions."
                resolvedVersion == null && mode == PackageKind.PROJECT_PACKAGE ->
                    "Worker '${worker.effectiveDisplayName}' has no pinned version; a project package must pin every worker version."
                else -> null
            }
            // A missing version blocks marketplace and project packages. In any other mode it is
            // only noted, and the worker ships with a null version.
            if (versionProblem != null) {
                blockers += versionProblem
            } else if (resolvedVersion == null) {
                droppedMessages += "Worker '${worker.effectiveDisplayName}' has no pinned version; the template will use the version installed at apply time."
            }

            // The registry's schema is preferred. The fallback is consulted whenever the registry
            // has none, but takeIf keeps its answer only for project packages. Other modes
            // therefore rely on the name heuristic alone when the worker type is not registered.
            val schema = workerTypes.find(worker.workerTypeId)?.schema ?: options.schemaFallback(
                worker.workerPluginId,
                worker.workerVersion,
            ).takeIf { mode == PackageKind.PROJECT_PACKAGE }
            // Without a schema a project package cannot tell password fields apart, so this is a
            // blocker. The exact text "not in your library" from schemaFallbackProblem selects the
            // install message. Any other reason, or null, selects the build message, with a
            // non-null reason appended in parentheses.
            if (schema == null && mode == PackageKind.PROJECT_PACKAGE) {
                val reason = options.schemaFallbackProblem(worker.workerPluginId, worker.workerVersion)
                blockers +=
                    if (reason == "not in your library") {
                        "'${worker.effectiveDisplayName}' is not in your library, so Ipek cannot tell which of its values are keys. Install it, or remove it from the workflow, then export again."
                    } else {
                        "'${worker.effectiveDisplayName}' v${worker.workerVersion ?: "?"} is not loaded and Ipek cannot verify its parameters from its source${reason?.let { " ($it)" } ?: ""}, so it cannot tell which values are keys. Build the worker (or fix why it does not load), then export again."
                    }
            } else if (schema == null && scrutinizeCredentials) {
                // In the other scanning modes a missing schema is only noted, because credential
                // detection then rests solely on credentialNameRegex.
                droppedMessages += "Schema unavailable for '${worker.effectiveDisplayName}' — credential stripping used the name heuristic only."
            }

            // stripCredentials works on a copy of the parameter map and returns a new config. Any
            // removed values are appended to requiredCredentials as they are found.
            val config = stripCredentials(
                worker.config,
                schema,
                portableId,
                worker.effectiveDisplayName,
                mode,
                scrutinizeCredentials,
                options,
                requiredCredentials,
                droppedMessages,
                scannerWarnings,
                blockers,
            )
            // The stored displayName is shipped as is; effectiveDisplayName is used only in
            // messages.
            PortableWorkflowWorker(portableId, worker.workerPluginId, resolvedVersion, worker.schemaHash, worker.displayName, config)
        }

        // A connection with either end not mapped to a known worker is dropped with a note rather
        // than a blocker. Port ids are copied unchanged.
        val portableConnections = workflow.connections.mapNotNull { edge ->
            val from = workerIds[edge.fromWorkerId]
            val to = workerIds[edge.toWorkerId]
            if (from != null && to != null) {
                PortableWorkflowConnection(from, edge.fromOutputPortId, to, edge.toInputPortId)
            } else {
                droppedMessages += "Dropped a connection referencing a worker outside the graph (${edge.fromWorkerId} -> ${edge.toWorkerId})."
                null
            }
        }

        val portableInputBindings = workflow.inputBindings.mapNotNull { binding ->
            val workerId = workerIds[binding.workerId] ?: run {
                droppedMessages += "Dropped an input binding for unknown worker ${binding.workerId}."
                return@mapNotNull null
            }
            // Messages name the worker by its effective display name, falling back to the portable
            // id. skippedNote uses the shorter "worker · port" form, which is later listed among
            // skipped pins.
            val workerName = workflow.workers.firstOrNull { it.id == binding.workerId }?.effectiveDisplayName ?: workerId
            val inputBinding = toPortableInputBinding(
                binding = binding.binding,
                context = context,
                workerIds = workerIds,
                from = "input '${binding.inputPortId}' of '$workerName'",
                skippedNote = "$workerName · ${binding.inputPortId}",
            ) ?: return@mapNotNull null
            // A null result from toPortableInputBinding means the slot lost everything it referred
            // to. The helper has already recorded why, so the binding is left out here without a
            // further message.
            PortableWorkflowInputBinding(workerId, binding.inputPortId, inputBinding)
        }

        // Controls and control edges that come back null have already added a blocker inside their
        // mappers, which receive the blocker list as errors.
        val portableControls = workflow.controls.mapNotNull { control ->
            toPortableControl(control, context, workerIds, controlIds, routePathIds, blockers)
        }
        val portableControlConnections = workflow.controlConnections.mapNotNull { connection ->
            toPortableControlConnection(connection, workerIds, controlIds, routePathIds, blockers)
        }
        // An exclusive group is kept only when its Route, Join, target worker and every source map
        // to portable ids. The size comparison catches a source lost by the inner mapNotNull. The
        // group's own id is copied, not renumbered.
        val portableExclusiveGroups = workflow.exclusiveInputGroups.mapNotNull { group ->
            val routeId = controlIds[group.routeId]
            val joinId = controlIds[group.joinId]
            val targetWorkerId = workerIds[group.targetWorkerId]
            val sources = group.sources.mapNotNull { reference ->
                workerIds[reference.workerId]?.let { PortableOutputPortRef(it, reference.outputPortId) }
            }
            if (routeId == null || joinId == null || targetWorkerId == null || sources.size != group.sources.size) {
                blockers += "An exclusive input group references a missing Route, Join, or worker."
                null
            } else {
                PortableExclusiveInputGroup(group.id, routeId, joinId, targetWorkerId, group.targetInputPortId, sources)
            }
        }

        // Canvas items are kept only when they still point at something in the package. Every item
        // bound to a run is left out, except pinned-artifact items outside the two package kinds.
        val portableCanvasItems = workflow.canvasItems.mapNotNull { item ->
            when (item.kind) {
                CanvasItemKind.WORKER -> {
                    // workerIds::get yields null for a worker outside the graph, which the next
                    // check treats the same as a run item.
                    val workerId = item.workerId?.let(workerIds::get)
                    // Worker items from runs or for workers outside the graph are dropped silently.
                    if (item.runId != null || workerId == null) {
                        null
                    } else {
                        PortableCanvasItem(
                            kind = PortableCanvasItemKind.WORKER,
                            workerId = workerId,
                            x = item.position.x,
                            y = item.position.y,
                            title = item.title,
                        )
                    }
                }
                CanvasItemKind.CONTROL -> {
                    val controlId = item.controlId?.let(controlIds::get)
                    if (item.runId != null || controlId == null) {
                        null
                    } else {
                        PortableCanvasItem(
                            kind = PortableCanvasItemKind.CONTROL,
                            controlId = controlId,
                            x = item.position.x,
                            y = item.position.y,
                            title = item.title,
                        )
                    }
                }
                // Static file and folder items go through resolvePath just as bindings do, but
                // with no skipped note. A lost static item therefore shows up in dropped messages
                // or blockers, but never in the skipped pin list.
                CanvasItemKind.STATIC_FILE, CanvasItemKind.STATIC_FOLDER -> {
                    val path = item.path
                    if (item.runId != null || path.isNullOrBlank()) {
                        null
                    } else {
                        val folder = item.kind == CanvasItemKind.STATIC_FOLDER
                        val resolved = resolvePath(
                            raw = path,
                            isFolder = folder,
                            context = context,
                            from = "static canvas item '${item.title ?: path}'",
                            skippedNote = null,
                        ) ?: return@mapNotNull null
                        PortableCanvasItem(
                            kind = if (folder) PortableCanvasItemKind.STATIC_FOLDER else PortableCanvasItemKind.STATIC_FILE,
                            path = resolved,
                            x = item.position.x,
                            y = item.position.y,
                            title = item.title,
                        )
                    }
                }
                // Pinned-artifact items survive only in modes other than the two package kinds.
                // There, the item's path, run, worker and port are passed through unmapped. The
                // arguments are positional, so their order must match the constructor's.
                CanvasItemKind.PINNED_ARTIFACT -> when (mode) {
                    PackageKind.MARKETPLACE_PACKAGE -> {
                        droppedMessages += "Dropped pinned-artifact canvas item ('${item.title ?: item.id}') — pins don't ship in marketplace packages."
                        null
                    }
                    PackageKind.PROJECT_PACKAGE -> {
                        droppedMessages += "Pinned output '${item.title ?: item.id}' was dropped from the canvas: runs are not exported."
                        null
                    }
                    else -> PortableCanvasItem(
                        PortableCanvasItemKind.PINNED_ARTIFACT,
                        null,
                        item.path,
                        item.title,
                        item.position.x,
                        item.position.y,
                        item.runId,
                        item.workerId,
                        item.outputPortId,
                    )
                }
                CanvasItemKind.TRIGGER -> {
                    droppedMessages += "Dropped a trigger canvas item ('${item.title ?: item.id}') — triggers don't export in workflow format v1."
                    null
                }
                // Output artifacts are never exported.
                CanvasItemKind.OUTPUT_ARTIFACT -> null
                else -> null
            }
        }

        // A run start naming a worker or control that is no longer mapped falls back to a workflow
        // start with a note, instead of blocking the export.
        val exportedRunStart = when (val current = workflow.runStart) {
            is RunStart.WorkflowStart -> PortableRunStart.WorkflowStart
            is RunStart.WorkerStart -> workerIds[current.workerId]?.let(PortableRunStart::WorkerStart)
                ?: run {
                    droppedMessages += "Run start referenced a missing worker; exported as workflow start."
                    PortableRunStart.WorkflowStart
                }
            is RunStart.ControlStart -> controlIds[current.controlId]?.let(PortableRunStart::ControlStart)
                ?: run {
                    droppedMessages += "Run start referenced a missing Route; exported as workflow start."
                    PortableRunStart.WorkflowStart
                }
        }
        // A primary output pointing at an unmapped worker is exported as null, leaving the package
        // with no primary output.
        val exportedPrimary = workflow.primaryOutput?.let { current ->
            workerIds[current.workerId]?.let { PortablePrimaryOutput(it, current.outputPortId) }
                ?: run {
                    droppedMessages += "Primary output referenced a missing worker; exported without a designation."
                    null
                }
        }

        val payload = PortableWorkflow(
            name = workflow.name,
            description = workflow.description,
            workers = portableWorkers,
            connections = portableConnections,
            inputBindings = portableInputBindings,
            canvasItems = portableCanvasItems,
            canvas = PortableCanvas(workflow.canvasZoom, workflow.canvasCameraCenter),
            runStart = exportedRunStart,
            primaryOutput = exportedPrimary,
            requiredCredentials = requiredCredentials.toList(),
            controls = portableControls,
            controlConnections = portableControlConnections,
            exclusiveInputGroups = portableExclusiveGroups,
        )
        // The checksum is computed over the payload as built, whose checksum field is not set
        // here, and then copied in, so the hash covers every other field. Dropped messages are
        // deduplicated before being summarized; blockers are returned exactly as collected.
        return ExportResult(
            payload.copy(checksum = WorkflowDispatcher.stabilityHash(payload)),
            exportedFiles.toList(),
            summarizeDroppedFiles(droppedMessages.distinct()),
            blockers.toList(),
            skippedPins.distinct(),
            scannerWarnings.toList(),
        )
    }

    /**
     * Collapses per-file drop messages into one summary per (source, reason)
     * group once that group holds more than three files; smaller groups keep
     * their per-file lines.
     */
    private fun summarizeDroppedFiles(messages: List<String>): List<String> {
        // Only messages matching droppedFileRegex take part. Each one becomes a pair of the full
        // message and its (source, reason) key, taken from capture groups two and three.
        val dropped = messages.mapNotNull { message ->
            val match = droppedFileRegex.matchEntire(message)
            match?.let { message to (it.groupValues[2] to it.groupValues[3]) }
        }
        val groups = dropped.groupBy({ it.second }, { it.first })
        // A group needs more than three files to be summarized; with three or fewer everywhere,
        // the messages come back unchanged.
        val oversized = groups.filterValues { it.size > 3 }
        if (oversized.isEmpty()) return messages
        val emitted = mutableSetOf<Pair<String, String>>()
        // Walks the original list again, so the summary line takes the position of its group's
        // first message and unrelated messages keep their order.
        return messages.mapNotNull { message ->
            val match = droppedFileRegex.matchEntire(message) ?: return@mapNotNull message
            val key = match.groupValues[2] to match.groupValues[3]
            val group = oversized[key] ?: return@mapNotNull message
            // emitted.add returns false for the second and later members of a group, which are
            // removed.
            if (!emitted.add(key)) return@mapNotNull null
            // One line per group, naming the first three files.
            val names = group.map { droppedFileRegex.matchEntire(it)!!.groupValues[1] }
            // The reason is made plural. For example, five messages from input 'in' of 'Loader'
            // ending in "the file is missing on this computer" collapse to: Dropped 5 files from
            // input 'in' of 'Loader' ('a', 'b', 'c' and 2 more): the files are missing on this
            // computer.
            val reason = key.second
                .replace("it is a run output", "they are run outputs")
                .replace("it is ", "they are ")
                .replace("the file is", "the files are")
            "Dropped ${names.size} files from ${key.first} (" +
                names.take(3).joinToString { "'$it'" } +
                " and ${names.size - 3} more): $reason"
        }
    }

    private fun describeIssue(issue: ControlFlowIssue): String {
        return "${issue.code}: ${issue.message}"
    }

    /**
     * Enums are mapped by constant name through valueOf, which throws IllegalArgumentException
     * when the portable enum has no constant of the same name, so both enum sets must stay in
     * step. Clause ids are copied, not renumbered.
     */
    private fun toPortablePredicateGroup(group: PredicateGroup): PortablePredicateGroup {
        return PortablePredicateGroup(
            combinator = PortablePredicateCombinator.valueOf(group.combinator.name),
            clauses = group.clauses.map { clause ->
                val operand = when (val value = clause.operand) {
                    is PredicateOperand.ArtifactFact -> PortablePredicateOperand.ArtifactFact(PortableArtifactFactKind.valueOf(value.fact.name))
                    is PredicateOperand.ContractField -> PortablePredicateOperand.ContractField(
                        contractId = value.contractId,
                        contractVersion = value.contractVersion,
                        schemaHash = value.schemaHash,
                        jsonPointer = value.jsonPointer,
                        valueType = PortablePredicateValueType.valueOf(value.valueType.name),
                    )
                }
                PortablePredicateClause(
                    id = clause.id,
                    operand = operand,
                    operator = PortablePredicateOperator.valueOf(clause.operator.name),
                    expected = clause.expected?.let(::toPortablePredicateLiteral),
                    textOptions = clause.textOptions?.let { PortableTextComparisonOptions(it.matchCase) },
                )
            },
        )
    }

    /**
     * Decimal literals travel as their canonical text and dates as ISO strings, so no number or
     * time value is reparsed during export.
     */
    private fun toPortablePredicateLiteral(literal: PredicateLiteral): PortablePredicateLiteral = when (literal) {
        is PredicateLiteral.Text -> PortablePredicateLiteral.Text(literal.value)
        is PredicateLiteral.Decimal -> PortablePredicateLiteral.Decimal(literal.canonical)
        is PredicateLiteral.BooleanValue -> PortablePredicateLiteral.BooleanValue(literal.value)
        is PredicateLiteral.DateValue -> PortablePredicateLiteral.DateValue(literal.isoDate)
        is PredicateLiteral.DateTime -> PortablePredicateLiteral.DateTime(literal.iso8601)
    }


    /**
     * Rewrites one input binding slot for export. May return null — the caller
     * drops the empty binding rather than shipping a slot that resolves nothing.
     */
    private fun toPortableInputBinding(
        binding: InputBinding,
        context: ExportContext,
        workerIds: Map<String, String>,
        from: String,
        skippedNote: String,
    ): PortableInputBinding? {
        val mode = context.mode
        // Each binding kind has its own rule for emptiness. For user files and folders, a list
        // that was empty to begin with stays an empty binding. A non-empty list whose every path
        // was dropped becomes null; for example, two absolute paths outside the project in a local
        // template yield an empty list, and the binding is removed.
        return when (binding) {
                is InputBinding.UserFiles ->
                    resolvePaths(context, from, skippedNote, binding.paths, isFolder = false)
                        .takeIf { it.isNotEmpty() || binding.paths.isEmpty() }
                        ?.let(PortableInputBinding::UserFiles)
                is InputBinding.UserFolders ->
                    resolvePaths(context, from, skippedNote, binding.paths, isFolder = true)
                        .takeIf { it.isNotEmpty() || binding.paths.isEmpty() }
                        ?.let(PortableInputBinding::UserFolders)
                is InputBinding.WorkerOutputs -> PortableInputBinding.WorkerOutputs(
                    toOutputPortRefs(workerIds, context.droppedMessages, from, binding.refs),
                )
                is InputBinding.PinnedArtifacts ->
                    if (mode == PackageKind.PROJECT_PACKAGE) {
                        // Project packages do not ship pins. Each pin is copied as a file instead,
                        // and the binding becomes user files, user folders or a mix, depending on
                        // what the copies turned out to be. If none could be copied, the binding
                        // is dropped.
                        val (files, folders) = splitPinnedArtifacts(context, from, skippedNote, binding.refs)
                        when {
                            files.isEmpty() && folders.isEmpty() -> null
                            folders.isEmpty() -> PortableInputBinding.UserFiles(files)
                            files.isEmpty() -> PortableInputBinding.UserFolders(folders)
                            else -> PortableInputBinding.Mixed(files, folders)
                        }
                    } else {
                        // Other modes keep pins as they are. The exception is a marketplace
                        // package holding any pin, which adds a blocker and loses the binding.
                        if (isPinnedAllowed(mode, context.blockers, from, binding.refs.size)) {
                            PortableInputBinding.PinnedArtifacts(binding.refs)
                        } else {
                            null
                        }
                    }
                is InputBinding.Mixed ->
                    if (mode == PackageKind.PROJECT_PACKAGE) {
                        // Pins are copied before the user paths are resolved and then merged into
                        // the user lists. The result is kept only if at least one file, folder or
                        // worker output remains.
                        val (pinnedFiles, pinnedFolders) = splitPinnedArtifacts(context, from, skippedNote, binding.pinnedArtifacts)
                        PortableInputBinding.Mixed(
                            userFiles = resolvePaths(context, from, skippedNote, binding.userFiles, isFolder = false) + pinnedFiles,
                            userFolders = resolvePaths(context, from, skippedNote, binding.userFolders, isFolder = true) + pinnedFolders,
                            workerOutputs = toOutputPortRefs(workerIds, context.droppedMessages, from, binding.workerOutputs),
                            pinnedArtifacts = emptyList(),
                        ).takeIf {
                            it.userFiles.isNotEmpty() || it.userFolders.isNotEmpty() ||
                                it.workerOutputs.isNotEmpty()
                        }
                    } else {
                        // Outside project packages a Mixed binding is kept even when all its lists
                        // end up empty; only a refused pin drops it.
                        if (!isPinnedAllowed(mode, context.blockers, from, binding.pinnedArtifacts.size)) {
                            null
                        } else {
                            PortableInputBinding.Mixed(
                                userFiles = resolvePaths(context, from, skippedNote, binding.userFiles, isFolder = false),
                                userFolders = resolvePaths(context, from, skippedNote, binding.userFolders, isFolder = true),
                                workerOutputs = toOutputPortRefs(workerIds, context.droppedMessages, from, binding.workerOutputs),
                                pinnedArtifacts = binding.pinnedArtifacts,
                            )
                        }
                    }
            }
    }

    /**
     * Returns null after adding a blocker to errors, which export passes as its blocker list,
     * whenever the control refers to something unmapped. Because run is inline, the return null
     * calls inside run blocks leave this whole function, not just the lambda.
     */
    private fun toPortableControl(
        control: WorkflowControl,
        context: ExportContext,
        workerIds: Map<String, String>,
        controlIds: Map<String, String>,
        routePathIds: Map<Pair<String, String>, String>,
        errors: MutableList<String>,
    ): PortableWorkflowControl? {
        return when (control) {
                is WorkflowControl.Route -> {
                    // getValue finds this id because controlIds was built from the same controls
                    // list.
                    val portableRouteId = controlIds.getValue(control.id)
                    val portableJoinId = controlIds[control.matchingJoinId] ?: run {
                        errors += "Route '${control.name}' references a missing Join."
                        return null
                    }
                    val source = when (val decisionSource = control.decisionSource) {
                        is RouteDecisionSource.WorkerOutput -> PortableRouteDecisionSource.WorkerOutput(
                            outputRef = PortableOutputPortRef(
                                workerId = workerIds[decisionSource.ref.workerId] ?: run {
                                    errors += "Route '${control.name}' references a missing source worker."
                                    return null
                                },
                                outputPortId = decisionSource.ref.outputPortId,
                            ),
                        )
                        is RouteDecisionSource.PinnedArtifact -> when {
                            // A Route deciding on a pin is refused for marketplace packages. In
                            // project packages the pin is copied and the Route decides on the
                            // copy's imports path instead. Other modes keep the pin reference.
                            context.mode == PackageKind.MARKETPLACE_PACKAGE -> {
                                errors += "Route '${control.name}' uses a project-scoped pin; choose a project sample before publishing."
                                return null
                            }
                            // The pinned file is copied into the package and decided on as a project path.
                            context.mode == PackageKind.PROJECT_PACKAGE -> {
                                // The copy is made only when input files are included. Otherwise,
                                // or when the pinned file is gone, the Route is refused with a
                                // blocker.
                                val pinned = (
                                    if (context.options.includeInputFiles) {
                                        pinArtifact(decisionSource.ref, context)
                                    } else {
                                        null
                                    }
                                ) ?: run {
                                    errors += "Route '${control.name}' decides on a pinned output; include input files or rebind it to a project file before exporting."
                                    return null
                                }
                                PortableRouteDecisionSource.ProjectPath(
                                    projectRelativePath = pinned.first,
                                    kind = if (pinned.second) ArtifactKind.FOLDER else ArtifactKind.FILE,
                                )
                            }
                            else -> PortableRouteDecisionSource.PinnedArtifact(decisionSource.ref)
                        }
                        is RouteDecisionSource.ProjectPath -> {
                            // A project path is translated by resolvePath in every mode. Its
                            // skipped note also lists the decision source among skipped pins when
                            // a project package cannot carry it.
                            val target = resolvePath(
                                raw = decisionSource.projectRelativePath,
                                isFolder = decisionSource.kind == ArtifactKind.FOLDER,
                                context = context,
                                from = "Route '${control.name}' decision source",
                                skippedNote = "Route '${control.name}' decision source",
                            ) ?: run {
                                // Project packages and local templates add a blocker here, since the
                                // Route's Join and edges still refer to it. In marketplace mode
                                // resolvePath has already recorded one.
                                if (context.mode != PackageKind.MARKETPLACE_PACKAGE) {
                                    errors += "Route '${control.name}' decides on a file outside the project; include outside files or move it into the project before exporting."
                                }
                                return null
                            }
                            PortableRouteDecisionSource.ProjectPath(target, decisionSource.kind)
                        }
                    }
                    // Path ids come from routePathIds, which was built from every Route's paths,
                    // so getValue finds each one. Labels and the evaluator version are copied
                    // unchanged.
                    PortableWorkflowControl.Route(
                        id = portableRouteId,
                        name = control.name,
                        decisionSource = source,
                        paths = control.paths.map { path ->
                            PortableRoutePath(
                                id = routePathIds.getValue(control.id to path.id),
                                label = path.label,
                                predicate = path.predicate?.let(::toPortablePredicateGroup),
                                terminal = PortableRoutePathTerminal.valueOf(path.terminal.name),
                            )
                        },
                        matchingJoinId = portableJoinId,
                        evaluatorVersion = control.evaluatorVersion,
                    )
                }
                is WorkflowControl.Join -> PortableWorkflowControl.Join(
                    id = controlIds.getValue(control.id),
                    name = control.name,
                    routeId = controlIds[control.routeId] ?: run {
                        // A Join must point at a mapped Route. Its own id always maps, because it
                        // comes from the controls list.
                        errors += "Join '${control.name}' references a missing Route."
                        return null
                    },
                )
        }
    }

    /**
     * Translates one control edge. Any unmapped Route, path, Join or target adds a blocker and
     * returns null through the non-local returns in the run blocks. The edge id is kept as it is.
     */
    private fun toPortableControlConnection(
        connection: WorkflowControlConnection,
        workerIds: Map<String, String>,
        controlIds: Map<String, String>,
        routePathIds: Map<Pair<String, String>, String>,
        errors: MutableList<String>,
    ): PortableControlConnection? {
        val source = when (val reference = connection.from) {
            is ControlOutputRef.RoutePathOutput -> PortableControlOutputRef.RoutePathOutput(
                controlId = controlIds[reference.routeId] ?: run {
                    errors += "A control edge references a missing Route path."
                    return null
                },
                pathId = routePathIds[reference.routeId to reference.pathId] ?: run {
                    errors += "A control edge references a missing Route path."
                    return null
                },
            )
            is ControlOutputRef.JoinOutput -> PortableControlOutputRef.JoinOutput(
                controlId = controlIds[reference.joinId] ?: run {
                    errors += "A control edge references a missing Join."
                    return null
                },
            )
        }
        // Both target kinds yield null for an unmapped id, and the single elvis after the when
        // handles either case.
        val target = when (val reference = connection.to) {
            is WorkflowNodeRef.Worker -> workerIds[reference.workerId]?.let(PortableWorkflowNodeRef::Worker)
            is WorkflowNodeRef.Control -> controlIds[reference.controlId]?.let(PortableWorkflowNodeRef::Control)
        } ?: run {
            errors += "A control edge references a missing target."
            return null
        }
        return PortableControlConnection(
            id = connection.id,
            from = source,
            to = target,
        )
    }

    /**
     * Copies a pinned file into `files/_pins/<slug>` and returns its import path
     * and whether it is a folder, or null when the pinned file cannot be resolved
     * or no longer exists.
     */
    private fun pinArtifact(ref: PinnedArtifactRef, context: ExportContext): Pair<String, Boolean>? {
        val options = context.options
        // resolvePinnedFile may return null, and a file that no longer exists on disk is treated
        // the same way.
        val pinned = options.resolvePinnedFile(ref)?.takeIf(File::exists) ?: return null
        val canonical = pinned.canonicalFile
        val directory = canonical.isDirectory
        val pathNames = context.pathNames
        // The pin: prefix keeps pinned copies in cache entries of their own. Repeated uses of a
        // file as a pin share one copy. A file used once as a pin and once as a project path gets
        // two package entries.
        val cacheKey = "pin:${canonical.path}"
        pathNames[cacheKey]?.let { return it to directory }
        val slug = options.packageWorkflowSlug
        val archivePath = uniqueFileName(
            given = canonical.name,
            existing = context.exportedFiles.map { it.archivePath }.toSet(),
            folder = "files/_pins/$slug",
        )
        context.exportedFiles += ExportedFile(
            sourceAbsolutePath = canonical.path,
            archivePath = "files/_pins/$slug/$archivePath",
            isFolder = directory,
        )
        // The returned path is where the file will sit after import, under
        // imports/<importFolderSlug>/pins/<slug>. This differs from its place inside the archive.
        val target = "imports/${options.importFolderSlug}/pins/$slug/$archivePath"
        pathNames[cacheKey] = target
        return target to directory
    }

    /**
     * Splits pinned artifacts into a file list and a folder list, copying the
     * files and recording what could not ship as a skipped pin.
     */
    private fun splitPinnedArtifacts(
        context: ExportContext,
        from: String,
        skippedNote: String,
        refs: List<PinnedArtifactRef>,
    ): Pair<List<String>, List<String>> {
        val options = context.options
        val files = mutableListOf<String>()
        val folders = mutableListOf<String>()
        // A pin that cannot be copied, because input files are excluded or the file is gone, adds
        // one note and one skipped-pin entry. The copied pins are sorted by whether the copy is a
        // folder.
        for (ref in refs) {
            val copied = if (options.includeInputFiles) pinArtifact(ref, context) else null
            if (copied == null) {
                context.droppedMessages += "A pinned output in $from was dropped: runs are not exported" +
                    if (options.includeInputFiles) {
                        " and the pinned file is gone."
                    } else {
                        ". Include input files to copy it."
                    }
                context.skippedPins += skippedNote
                continue
            }
            if (copied.second) folders += copied.first else files += copied.first
        }
        return files to folders
    }

    private fun isPinnedAllowed(
        mode: PackageKind,
        blockers: MutableList<String>,
        from: String,
        count: Int,
    ): Boolean {
        // An empty pin list never blocks, so a Mixed binding without pins passes in every mode.
        // Only marketplace packages refuse pins.
        if (count == 0) return true
        if (mode == PackageKind.MARKETPLACE_PACKAGE) {
            blockers += "Pinned artifacts in $from can't ship in a marketplace package — replace them with sample files."
            return false
        }
        return true
    }

    /** Resolves each path with [resolvePath], leaving out those that cannot be carried. */
    private fun resolvePaths(
        context: ExportContext,
        from: String,
        skippedNote: String,
        paths: List<String>,
        isFolder: Boolean,
    ): List<String> = paths.mapNotNull { raw -> resolvePath(raw, isFolder, context, from, skippedNote) }

    /**
     * Translates one path to its mode's representation, or null when the file
     * cannot be carried. Relative local-template paths only get forward slashes.
     */
    private fun resolvePath(
        raw: String,
        isFolder: Boolean,
        context: ExportContext,
        from: String,
        skippedNote: String?,
    ): String? {
        val projectRoot = context.projectRoot
        val droppedMessages = context.droppedMessages
        val blockers = context.blockers
        val pathNames = context.pathNames
        val exportedFiles = context.exportedFiles
        when (context.mode) {
            // Local templates keep relative paths as written, only turning backslashes into
            // forward slashes. An absolute path is kept only when it lies inside the project: with
            // root /home/u/proj, /home/u/proj/data/a.csv becomes data/a.csv. File.startsWith
            // compares whole path segments, so /home/u/proj2 is not inside /home/u/proj.
            PackageKind.LOCAL_TEMPLATE -> {
                val file = File(raw)
                if (!file.isAbsolute) return raw.replace('\\', '/')
                if (projectRoot != null && file.canonicalFile.startsWith(projectRoot.canonicalFile)) {
                    return file.canonicalFile.relativeTo(projectRoot.canonicalFile).path.replace('\\', '/')
                }
                // Without a project root, every absolute path ends up here.
                droppedMessages += "Dropped '$raw' from $from — it lives outside the project, so the template can't carry it."
                return null
            }
            PackageKind.MARKETPLACE_PACKAGE -> {
                // Marketplace packages need a real file for every reference. Relative paths are
                // resolved against the project root; with no root they count as missing and block
                // the export.
                val file = File(raw).takeIf(File::isAbsolute) ?: projectRoot?.resolve(raw)
                val absolute = file?.canonicalFile
                if (absolute == null || !absolute.exists()) {
                    blockers += "Sample source '$raw' from $from does not exist — marketplace packages must materialize every referenced file."
                    return null
                }
                // The kind on disk must match the binding: a folder binding that points at a file
                // blocks, and so does the reverse.
                if (isFolder && !absolute.isDirectory) {
                    blockers += "Sample source '$raw' from $from is not a folder."
                    return null
                }
                if (!isFolder && !absolute.isFile) {
                    blockers += "Sample source '$raw' from $from is not a file."
                    return null
                }
                // The cache key is the canonical path, so the same sample referenced twice is
                // copied once and gets one name.
                val cacheKey = absolute.path
                pathNames[cacheKey]?.let { return it }
                // uniqueSampleName compares against every name already handed out in pathNames, so
                // two different data.csv files become samples/data.csv and samples/data_2.csv. The
                // archive path and the returned path are the same string.
                val sampleName = uniqueSampleName(absolute.name, pathNames.values.toSet())
                exportedFiles += ExportedFile(absolute.path, sampleName, isFolder)
                pathNames[cacheKey] = sampleName
                return sampleName
            }
            PackageKind.PROJECT_PACKAGE -> {
                return resolveProjectPath(raw, isFolder, context, from, skippedNote)
            }
        }
    }

    /**
     * Resolves a path for a project package: files inside the project keep their
     * project-relative path, other files are copied under `files/_external`, and
     * the project folder itself and Ipek's own data are refused.
     */
    private fun resolveProjectPath(
        raw: String,
        isFolder: Boolean,
        context: ExportContext,
        from: String,
        skippedNote: String?,
    ): String? {
        val options = context.options
        // The project root is canonicalized once, so every prefix check below compares canonical
        // paths.
        val projectRoot = context.projectRoot?.canonicalFile
        val absolute = File(raw).takeIf(File::isAbsolute)
            ?: projectRoot?.resolve(raw)
        val canonical = absolute?.canonicalFile
        // projectRoot.startsWith(canonical) holds when the bound path is the project root or one
        // of its parents. For example, with root /home/u/proj, a binding to /home/u is dropped
        // here.
        if (canonical != null && projectRoot != null && projectRoot.toPath().startsWith(canonical.toPath())) {
            context.droppedMessages +=
                "Dropped '${canonical.name}' from $from: it is the project folder (or contains it), " +
                "which a package never carries. Bind a subfolder instead."
            skippedNote?.let(context.skippedPins::add)
            return null
        }
        // App-owned data is refused before the project-relative check, so a project database
        // inside the project is never copied as an input.
        if (canonical != null && isIpekData(canonical, projectRoot)) {
            context.droppedMessages +=
                "Dropped '${canonical.name}' from $from: it is Ipek's own data (a project database or a .ipek folder), " +
                "which a package never carries."
            skippedNote?.let(context.skippedPins::add)
            return null
        }
        // relative is null for paths outside the project and for the root itself. Its separators
        // are forward slashes on every platform.
        val relative = canonical
            ?.takeIf { projectRoot != null && it.toPath().startsWith(projectRoot.toPath()) && it != projectRoot }
            ?.relativeTo(projectRoot!!)
            ?.invariantSeparatorsPath
        // A path whose first segment matches one of ipekDataNames, ignoring case, is not treated
        // as a plain project file. Examples are imports/x/a.csv and workflows/w.json. Such paths
        // fall through to the copy rules below, and are dropped as run outputs when input files
        // are excluded.
        val inOtherWorkspace = relative != null &&
            ipekDataNames.any { it.equals(relative.substringBefore('/'), ignoreCase = true) }
        // Plain project files keep their project-relative path in every case; only the copy to
        // files/<relative> depends on the options. When input files are excluded, the path is
        // still returned but listed as a skipped pin. When they are included but the file is
        // missing, a note is added as well.
        if (canonical != null && relative != null && !inOtherWorkspace) {
            if (options.includeInputFiles && canonical.exists()) {
                // getOrPut runs the block only the first time, so the file is added to
                // exportedFiles once, however many bindings use it.
                return context.pathNames.getOrPut(canonical.path) {
                    context.exportedFiles += ExportedFile(canonical.path, "files/$relative", canonical.isDirectory)
                    relative
                }
            }
            if (options.includeInputFiles) {
                context.droppedMessages +=
                    "'$relative' from $from is missing on this computer, so it is not in the file."
                skippedNote?.let(context.skippedPins::add)
            } else {
                skippedNote?.let(context.skippedPins::add)
            }
            return relative
        }
        // Reached by files under the app's top-level folders when input files are included, and by
        // files outside the project when outside files are included. In both cases the file must
        // exist. It is then copied under files/_external and referred to by its imports path.
        if ((relative != null && options.includeInputFiles || relative == null && options.includeExternalFiles) &&
            canonical?.exists() == true
        ) {
            // A file bound as a folder only earns a note; it is still copied.
            if (isFolder && !canonical.isDirectory) {
                context.droppedMessages += "'${canonical.name}' from $from is bound as a folder but is a file."
            }
            return context.pathNames.getOrPut(canonical.path) {
                val existing = context.exportedFiles.map { it.archivePath }.toSet()
                // When options.destinations is set, it picks the external name, given a callback
                // that avoids names already exported as well as its own pending ones. Otherwise
                // the name is made unique under files/_external.
                val externalName = options.destinations?.resolve(canonical.path, canonical.name) { given, pendingFiles ->
                    uniqueExternalName(existing, given, pendingFiles)
                } ?: uniqueFileName(
                    given = canonical.name,
                    existing = existing,
                    folder = "files/_external",
                )
                context.exportedFiles += ExportedFile(
                    sourceAbsolutePath = canonical.path,
                    archivePath = "files/_external/$externalName",
                    isFolder = canonical.isDirectory,
                )
                "imports/${options.importFolderSlug}/$externalName"
            }
        }
        // The drop reason is chosen in order. A missing file comes first. Next is a path under the
        // app's top-level folders, which only reaches here with input files excluded. Anything
        // else is a path outside the project. A relative raw path with no project root has no
        // canonical file and takes the last message.
        context.droppedMessages += when {
            canonical != null && !canonical.exists() ->
                "Dropped '${canonical.name}' from $from: the file is missing on this computer."
            relative != null && canonical != null ->
                "Dropped '${canonical.name}' from $from: it is a run output, and input files are not included."
            else ->
                "Dropped '${File(raw).name}' from $from: it is outside the project and outside files are not included."
        }
        skippedNote?.let(context.skippedPins::add)
        return null
    }

    /**
     * Replaces characters that are unsafe in file names and makes the name
     * unique, ignoring case, among the entries already under [folder].
     */
    private fun uniqueFileName(given: String, existing: Set<String>, folder: String): String {
        // Control characters and / \ : * ? " < > | become underscores, then spaces and dots are
        // trimmed from both ends. A name left blank becomes file. For example, a:b.txt becomes
        // a_b.txt, .env becomes env, and ... becomes file.
        val safe = given.replace(Regex("[\\u0000-\\u001f\\u007f/\\\\:*?\"<>|]"), "_").trim().trim('.').ifBlank { "file" }
        // Only the first path segment under folder counts, lower-cased. A copied folder's inner
        // files therefore take no names, and Report.csv clashes with report.csv.
        val taken = existing.filter { it.startsWith("$folder/") }.map { it.removePrefix("$folder/").substringBefore('/').lowercase() }.toSet()
        if (safe.lowercase() !in taken) return safe
        // The counter goes before the last dot when that dot is not the first character. A taken
        // data.csv gives data_2.csv, then data_3.csv; notes gives notes_2.
        val dot = safe.lastIndexOf('.')
        var index = 2
        while (true) {
            val candidate = if (dot > 0) "${safe.substring(0, dot)}_$index${safe.substring(dot)}" else "${safe}_$index"
            if (candidate.lowercase() !in taken) return candidate
            index++
        }
    }

    /** Picks a unique `samples/` path for a marketplace sample file. */
    private fun uniqueSampleName(name: String, existing: Set<String>): String {
        // Unlike uniqueFileName, this keeps the name's characters as they are and compares
        // case-sensitively against full samples/ paths.
        val safe = name.ifBlank { "sample" }
        var candidate = "samples/$safe"
        var index = 2
        while (candidate in existing) {
            val dot = safe.lastIndexOf('.')
            candidate = if (dot > 0) "samples/${safe.substring(0, dot)}_$index${safe.substring(dot)}" else "samples/${safe}_$index"
            index++
        }
        return candidate
    }

    private fun uniqueExternalName(existing: Set<String>, given: String, pendingFiles: Set<String>): String {
        // Pending names are prefixed with files/_external/, so uniqueFileName sees them the same
        // way as archive paths that are already exported.
        val union = existing + pendingFiles.map { "files/_external/$it" }.toSet()
        return uniqueFileName(given, union, "files/_external")
    }

    /**
     * Holds the per-call settings together with the shared mutable collections that the path
     * helpers append to; one instance lives for a single export call.
     */
    private class ExportContext(
        val mode: PackageKind,
        val options: WorkflowExportOptions,
        val projectRoot: File?,
        val pathNames: MutableMap<String, String>,
        val exportedFiles: MutableList<ExportedFile>,
        val droppedMessages: MutableList<String>,
        val blockers: MutableList<String>,
        val skippedPins: MutableList<String>,
    )

    /**
     * When [inspect] is set, removes schema-marked password values and records
     * them as required credentials; other credential-looking parameters are
     * removed, kept or reported depending on the mode and options.
     */
    private fun stripCredentials(
        config: WorkerConfig,
        schema: WorkerPluginSchema?,
        portableWorkerId: String,
        workerName: String,
        mode: PackageKind,
        inspect: Boolean,
        options: WorkflowExportOptions,
        requiredCredentials: MutableList<PortableRequiredCredential>,
        warnings: MutableList<String>,
        scannerWarnings: MutableList<String>,
        blockers: MutableList<String>,
    ): WorkerConfig {
        /**
         * Works on a copy of the parameter map; the returned config is a copy carrying the cleaned
         * map.
         */
        val parameters = config.parameters.toMutableMap()

        // Top-level `password: true` String fields, and the same fields inside list items.
        val fields = schema?.paramFields.orEmpty().filterIsInstance<ParamField.String>().filter(ParamField.String::password)
        /**
         * Each list field is paired with each of its password item fields, so a list with two such
         * item fields yields two pairs.
         */
        val listItemFields = schema?.paramFields.orEmpty()
            .filterIsInstance<ParamField.List>()
            .flatMap { list -> list.itemFields.filterIsInstance<ParamField.String>().filter(ParamField.String::password).map { list to it } }

        /**
         * With inspect on, each top-level password field is removed whatever its value. It is
         * recorded as a required credential only when it held a non-blank string or is marked
         * required, so an optional field left blank is removed without a record.
         */
        if (inspect) {
            fields.forEach { field ->
                val hadValue = (parameters[field.propertyName] as? String)?.isNotBlank() == true
                parameters.remove(field.propertyName)
                if (!hadValue && !field.required) {
                    return@forEach
                }
                requiredCredentials += PortableRequiredCredential(
                    workerId = portableWorkerId,
                    propertyPath = listOf(field.propertyName),
                    displayName = field.displayName.ifBlank { field.propertyName },
                    description = field.description,
                    required = field.required,
                )
            }
            // In lists, every map entry that holds the item key loses it, even when the value was
            // blank. One required credential is recorded per list and item field if any entry lost
            // it. Entries that are not maps stay as they are, and a value that is not a list is
            // skipped.
            listItemFields.forEach { (list, item) ->
                val entries = parameters[list.propertyName] as? List<*> ?: return@forEach
                var removedValue = false
                val cleaned = entries.map { entry ->
                    if (entry is Map<*, *> && entry.containsKey(item.propertyName)) {
                        removedValue = true
                        entry.filterKeys { it != item.propertyName }
                    } else {
                        entry
                    }
                }
                // The cleaned list is written back even when nothing was removed.
                parameters[list.propertyName] = cleaned
                if (removedValue) {
                    requiredCredentials += PortableRequiredCredential(
                        workerId = portableWorkerId,
                        propertyPath = listOf(list.propertyName, item.propertyName),
                        displayName = item.displayName.ifBlank { item.propertyName },
                        description = item.description,
                        required = item.required,
                    )
                }
            }
        } else if (fields.any { (parameters[it.propertyName] as? String)?.isNotBlank() == true }) {
            // With inspect off, password values stay in the config, and one note per worker says
            // so.
            warnings += "'$workerName' has credential values that will be stored in this template. Use \"Clear credential values\" to strip them."
        }

        /**
         * The name heuristic runs in every mode, whether inspect is on or not, and skips top-level
         * schema password fields. A key matches when it contains a credential word anywhere,
         * ignoring case, so both apiKey and maxTokens match. A match counts only when the value is
         * a non-blank string.
         */
        val knownCredentialKeys = fields.map(ParamField.String::propertyName).toSet()
        /**
         * Iterates over a snapshot because matching keys may be removed from parameters inside the
         * loop.
         */
        parameters.toList().forEach { (key, value) ->
            val looksLikeCredential = credentialNameRegex.containsMatchIn(key) && (value as? String)?.isNotBlank() == true
            if (!looksLikeCredential || key in knownCredentialKeys) return@forEach
            // The first rule that applies wins. In project packages, refusing suspicious names
            // makes a blocker. Otherwise, unless kept globally or allowed by name, the value is
            // removed and becomes a required credential. Failing both, it stays and is listed as a
            // scanner warning.
            if (mode == PackageKind.PROJECT_PACKAGE && options.refuseSuspiciousParams) {
                blockers += "Parameter '$key' of '$workerName' looks like a credential but is not marked as a password field. " +
                    "Public templates cannot guess: rename it or mark it password=true."
                return@forEach
            }
            if (mode == PackageKind.PROJECT_PACKAGE &&
                !options.keepSuspiciousParams &&
                key !in options.allowSuspiciousParams
            ) {
                parameters.remove(key)
                requiredCredentials += PortableRequiredCredential(
                    workerId = portableWorkerId,
                    propertyPath = listOf(key),
                    displayName = key,
                    description = "Removed at export because the name looks like a credential.",
                    required = true,
                )
                return@forEach
            }
            // Outside project packages, other modes such as local templates keep the value with a
            // note. Marketplace packages keep it only when it is allowed by name, and block
            // otherwise.
            if (mode == PackageKind.PROJECT_PACKAGE) {
                scannerWarnings += "$workerName · $key"
            } else if (mode != PackageKind.MARKETPLACE_PACKAGE) {
                warnings += "Parameter '$key' of '$workerName' looks like a credential and is kept in the template."
            } else if (key in options.allowSuspiciousParams) {
                warnings += "Parameter '$key' of '$workerName' looks like a credential but was explicitly allowed."
            } else {
                blockers += "Parameter '$key' of '$workerName' looks like a credential but the schema doesn't mark it as a password field. " +
                    "Mark it password=true or allow it explicitly."
            }
        }
        return config.copy(parameters = parameters.toMap())
    }

    /**
     * Unmapped worker references are dropped one by one with a note, so a WorkerOutputs binding
     * can come out with fewer refs or none at all.
     */
    private fun toOutputPortRefs(
        workerIds: Map<String, String>,
        droppedMessages: MutableList<String>,
        from: String,
        refs: List<OutputPortRef>,
    ): List<PortableOutputPortRef> = refs.mapNotNull { ref ->
        workerIds[ref.workerId]?.let { PortableOutputPortRef(workerId = it, outputPortId = ref.outputPortId) }
            ?: run {
                droppedMessages += "Dropped a worker-output ref to a worker outside the graph in $from."
                null
            }
    }

    /**
     * In droppedFileRegex the source group is greedy, so it runs to the last colon followed by "it
     * is" or "the file is". Messages phrased another way, such as the local-template one with a
     * dash, are never summarized. ipekDataNames is matched against the first segment of a
     * project-relative path, ignoring case.
     */
    companion object {
        /** Matches a per-file drop message: file name, source and reason. */
        private val droppedFileRegex = Regex("Dropped '([^']*)' from (.+): ((?:it is|the file is) .+)")

        /** Top-level names inside a project that belong to Ipek itself rather than to the project's files. */
        @JvmField
        val ipekDataNames = listOf(
            "project.db", "project.db-wal", "project.db-shm", "project.db-journal",
            "datastore.db", "datastore.db-wal", "datastore.db-shm", "datastore.db-journal",
            ".ipek", "workflows", "imports", "exports",
        )

        /** Name shapes matching a credential-bearing config key without metadata. */
        val credentialNameRegex = Regex("(?i)(api[_-]?key|token|secret|password|credential)")

        /** Database file names Ipek owns wherever they live; names with a `-` suffix count too. */
        private val databaseFileNames = listOf("project.db", "datastore.db")

        /**
         * A file is Ipek data when it is one of the databases by name, or lives
         * inside a `.ipek` directory that does not contain the project root.
         */
        fun isIpekData(file: File, projectRoot: File?): Boolean {
            val name = file.name.lowercase()
            // Database names match ignoring case, with any dash suffix, so project.db-wal and
            // Datastore.db-journal both count.
            if (databaseFileNames.any { name == it || name.startsWith("$it-") }) return true
            val root = projectRoot?.toPath()
            // Walks from the file itself up through every parent. With root /home/u/proj,
            // /home/u/proj/.ipek/cache counts. For a project at /x/.ipek/proj, the ancestor
            // /x/.ipek contains the root and does not count. With no root, any .ipek ancestor
            // counts.
            var parent: File? = file
            while (parent != null) {
                if (parent.name.equals(".ipek", ignoreCase = true) &&
                    (root == null || !root.startsWith(parent.toPath()))
                ) {
                    return true
                }
                parent = parent.parentFile
            }
            return false
        }
    }
}
