/*
 * Checks a builder workflow against the worker schemas held by the registry. It collects every
 * problem it finds as an issue with a code, a severity and an optional worker, port or connection,
 * and does not stop at the first one. validate resolves each worker's ports once into WorkerPorts,
 * then walks the wires, the direct input bindings, the itemization settings and fan-out into
 * single ports, and finally every input and output port of each worker. A mutable count map keyed
 * by (worker id, input port id) is filled during the wire and binding passes and read only in the
 * last pass, so the passes must keep that order. Where severityFor is used, a problem is an error
 * on a required input and a warning on an optional one.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowConnection
import com.quameren.desktop.domain.models.builder.WorkflowInputBinding
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.usecases.builder.controlflow.ControlFlowValidator
import com.quameren.desktop.domain.usecases.builder.controlflow.TargetPortRef
import com.quameren.workerplugin.sdk.domain.ArtifactCardinality
import com.quameren.workerplugin.sdk.domain.ArtifactFormat
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import com.quameren.workerplugin.sdk.domain.InputBinding
import com.quameren.workerplugin.sdk.domain.InputSourceKind
import com.quameren.workerplugin.sdk.domain.OutputPortRef
import com.quameren.workerplugin.sdk.domain.WorkerInputPort
import com.quameren.workerplugin.sdk.domain.WorkerOutputPort

import java.io.File
import java.nio.file.InvalidPathException
import java.nio.file.Paths

/**
 * Holds no state beyond the registry: each call to validate builds its own maps and its own issue
 * list.
 */
class WorkflowValidator(
    private val workerTypeRegistry: WorkerTypeRegistry
) {
    /**
     * Returns all issues found. workspaceRoot only enables the on-disk checks for static paths;
     * null skips them without raising any issue.
     */
    fun validate(
        workflow: Workflow,
        workspaceRoot: File?
    ): WorkflowValidationResult {
        val issues = mutableListOf<WorkflowValidationIssue>()
        // Exclusive input groups are analyzed only when the workflow declares some. Their target
        // ports later count as having exactly one source, whatever is wired or bound to them.
        val exclusiveInputKeys = if (workflow.exclusiveInputGroups.isEmpty()) {
            emptySet()
        } else {
            ControlFlowValidator(workerTypeRegistry)
                .analyze(workflow)
                .exclusiveGroupsByTargetPort
                .keys
        }

        // A failed basic structure check is recorded, but validation goes on, so the later passes
        // still run on the same workflow.
        workflow.validateBasic().onFailure { error ->
            issues += WorkflowValidationIssue(
                code = PlanIssueCode.BASIC_WORKFLOW_INVALID,
                severity = IssueSeverity.ERROR,
                message = error.message ?: "Workflow structure is invalid"
            )
        }

        // With duplicate ids, both this map and portsByWorkerId keep only the last worker with
        // that id.
        val workerById = workflow.workers.associateBy { it.id }
        // Every worker gets an entry, even when its type is unknown or has no schema. In that case
        // both port maps are empty and hasSchema is false, so findInputPort and findOutputPort
        // later return null without reporting an unknown port.
        val portsByWorkerId = workflow.workers.associate { worker ->
            val workerType = workerTypeRegistry.find(worker.workerTypeId)
            if (workerType == null) {
                issues += WorkflowValidationIssue(
                    code = PlanIssueCode.UNKNOWN_WORKER_TYPE,
                    severity = IssueSeverity.ERROR,
                    message = "Worker '${worker.effectiveDisplayName}' uses unknown worker type '${worker.workerTypeId}'.",
                    workerId = worker.id
                )
            } else if (workerType.schema == null) {
                issues += WorkflowValidationIssue(
                    code = PlanIssueCode.WORKER_SCHEMA_MISSING,
                    severity = IssueSeverity.ERROR,
                    message = "Worker '${worker.effectiveDisplayName}' has no port schema. Rebuild or update this worker before running it on the canvas.",
                    workerId = worker.id
                )
            }
            // Required flags are recomputed from this instance's parameters, so the same port can
            // be required on one instance and optional on another. Every later required check and
            // every severityFor call reads this copied value.
            worker.id to WorkerPorts(
                inputPorts = workerType?.schema?.effectiveInputPorts()?.associateBy { it.id }.orEmpty()
                    .mapValues { (_, port) ->
                        port.copy(
                            required = port.isRequired(worker.config.parameters)
                        )
                    },
                outputPorts = workerType?.schema?.effectiveOutputPorts()?.associateBy { it.id }.orEmpty(),
                hasSchema = workerType?.schema != null
            )
        }

        // Number of sources per (worker id, input port id). Each resolved wire adds 1 and each
        // binding adds its entry count. Example: one wire plus a UserFiles binding with 3 paths
        // gives 4.
        val sourceInputCount = mutableMapOf<Pair<String, String>, Int>()

        // A connection is skipped here, and adds no count, when its worker is missing, has no
        // schema or names an unknown port.
        workflow.effectiveConnections().forEach { connection ->
            val destWorker = portsByWorkerId[connection.toWorkerId] ?: return@forEach
            val sourceWorker = portsByWorkerId[connection.fromWorkerId] ?: return@forEach
            // The output port is resolved first. If it is unknown, the connection stops here, so
            // an unknown input port on the same wire is not reported in this pass.
            val sourcePort = findOutputPort(
                worker = sourceWorker,
                portId = connection.fromOutputPortId,
                connection = connection,
                issues = issues
            ) ?: return@forEach
            val targetPort = findInputPort(
                worker = destWorker,
                portId = connection.toInputPortId,
                connection = connection,
                issues = issues
            ) ?: return@forEach

            // The count is added only after both ports resolved. A wire from a worker without a
            // schema therefore leaves the count at 0, and the required-input pass below uses that
            // to name the worker as the cause.
            countConnection(
                sourceInputCount,
                connection.toWorkerId to connection.toInputPortId
            )
            // Wires are always checked as worker-output sources. A disallowed source does not stop
            // the compatibility check that follows.
            checkSourceAllowed(
                port = targetPort,
                kind = InputSourceKind.WORKER_OUTPUT,
                connection = connection,
                issues = issues
            )
            checkConnectionCompatibility(
                source = sourcePort,
                target = targetPort,
                connection = connection,
                issues = issues
            )
        }

        // Bindings to unknown workers, or to workers without a schema, are skipped here without a
        // new issue; the missing type or schema was reported when the ports were built.
        workflow.inputBindings.forEach { binding ->
            val destWorker = workerById[binding.workerId] ?: return@forEach
            val destWorkerPorts = portsByWorkerId[binding.workerId] ?: return@forEach
            val targetPort = findInputPort(
                worker = destWorkerPorts,
                portId = binding.inputPortId,
                connection = null,
                issues = issues,
                workerId = binding.workerId
            ) ?: return@forEach
            // Besides its checks, this adds the binding's entry count to sourceInputCount, which
            // the cardinality pass reads.
            checkInputBinding(
                workflow = workflow,
                binding = binding,
                port = targetPort,
                workspaceRoot = workspaceRoot,
                sourceInputCount = sourceInputCount,
                issues = issues
            )
            // Pinned artifacts only get the allowed-source check in checkInputBinding. A required
            // port fed by them therefore gets this warning under the FORMAT_UNKNOWN code; optional
            // ports get nothing.
            if (targetPort.required && hasPinnedArtifacts(binding.binding)) {
                issues += WorkflowValidationIssue(
                    code = PlanIssueCode.FORMAT_UNKNOWN,
                    severity = IssueSeverity.WARNING,
                    message = "Pinned artifact input '${targetPort.label}' for '${destWorker.effectiveDisplayName}' cannot be fully validated until pinned artifact manifests are persisted.",
                    workerId = binding.workerId,
                    portId = binding.inputPortId
                )
            }
        }

        // Runs for every worker, including those without a schema; checkItemization returns early
        // for those itself.
        workflow.workers.forEach { worker ->
            checkItemization(
                worker = worker,
                ports = portsByWorkerId[worker.id],
                issues = issues
            )
        }

        // Warnings we can only raise once both ends of a wire (or a
        // bound path) resolved to real ports.
        checkConnectionPorts(
            workflow = workflow,
            workerById = workerById,
            portsByWorkerId = portsByWorkerId,
            issues = issues
        )

        // Last pass per worker. It reads the finished counts, so it must run after the wire and
        // binding passes. Schemaless workers have empty port maps, so nothing is reported for them
        // here.
        workflow.workers.forEach { worker ->
            val ports = portsByWorkerId[worker.id] ?: return@forEach
            ports.inputPorts.values.forEach { port ->
                val count = if (
                    TargetPortRef(worker.id, port.id) in exclusiveInputKeys
                ) {
                    // A port in an exclusive group never gets a cardinality error and never a
                    // missing-required error here, even when nothing is attached to it.
                    1
                } else {
                    sourceInputCount[worker.id to port.id] ?: 0
                }
                // Example: a SINGLE port with one wire and a binding that holds two files has
                // count 3, and the error lists all three sources.
                if (count > 1 && port.cardinality == ArtifactCardinality.SINGLE) {
                    val sources = describeSources(workflow, worker.id, port.id)
                    issues += WorkflowValidationIssue(
                        code = PlanIssueCode.CARDINALITY_MISMATCH,
                        severity = IssueSeverity.ERROR,
                        message = "Input '${port.label}' on '${worker.effectiveDisplayName}' accepts one artifact but has $count sources: $sources.",
                        workerId = worker.id,
                        portId = port.id
                    )
                }

                // Additive merge of incoming connections and direct bindings.
                val hasConnection = workflow.effectiveConnections().any {
                    it.toWorkerId == worker.id && it.toInputPortId == port.id
                }
                // A binding only counts when describeBinding lists at least one entry, so an empty
                // binding of any variant does not trigger the merge warning. A wire counts even if
                // its ports did not resolve.
                val hasBinding = workflow.inputBindings.any {
                    it.workerId == worker.id && it.inputPortId == port.id &&
                        describeBinding(it.binding, emptyMap()).isNotEmpty()
                }
                // Only MANY ports get this warning. A SINGLE port with both kinds of source
                // already got the cardinality error above once its count exceeded 1.
                if (hasConnection && hasBinding && port.cardinality == ArtifactCardinality.MANY) {
                    issues += WorkflowValidationIssue(
                        code = PlanIssueCode.ADDITIVE_SOURCE_MERGE,
                        severity = IssueSeverity.WARNING,
                        message = "Input '${port.label}' on '${worker.effectiveDisplayName}' has both incoming connections and direct bindings. This MANY port merges all attached sources additively: ${describeSources(workflow, worker.id, port.id)}.",
                        workerId = worker.id,
                        portId = port.id
                    )
                }

                // count == 0 means no resolved wire and no binding entries.
                if (port.required && count == 0) {
                    // Looks for a wire into this port whose source worker has no schema, or is not
                    // in the map at all (the lookup gives null, which is not true). Such a wire
                    // was skipped during counting, so the input is reported as derived from that
                    // worker instead of simply missing.
                    val producerWorkerId = workflow.effectiveConnections()
                        .firstOrNull { connection ->
                            connection.toWorkerId == worker.id &&
                                connection.toInputPortId == port.id &&
                                portsByWorkerId[connection.fromWorkerId]?.hasSchema != true
                        }?.fromWorkerId
                    // Falls back to the raw worker id when the id is not in workerById, so the
                    // message still names the source.
                    val producerName = producerWorkerId?.let {
                        workerById[it]?.effectiveDisplayName ?: it
                    }
                    issues += WorkflowValidationIssue(
                        code = PlanIssueCode.MISSING_REQUIRED_INPUT,
                        severity = IssueSeverity.ERROR,
                        message = if (producerName != null) {
                            "Required input '${port.label}' on '${worker.effectiveDisplayName}' is unresolved because its source worker '$producerName' is not usable. Fix that worker first; this input needs no separate change."
                        } else {
                            "Required input '${port.label}' on '${worker.effectiveDisplayName}' has no binding or incoming connection."
                        },
                        workerId = worker.id,
                        portId = port.id,
                        derivedFromWorkerId = producerWorkerId
                    )
                }
            }
            // Output paths are compared only among one worker's own ports; the same path on two
            // different workers is not compared.
            checkOutputPaths(
                workflow = workflow,
                workerId = worker.id,
                ports = ports.outputPorts.values.toList(),
                issues = issues
            )
        }

        return WorkflowValidationResult(issues)
    }

    /**
     * Per-item iteration consistency: a worker running once per artifact must
     * iterate over a port it actually declares. Workers without a real schema
     * are skipped here; the missing schema is reported earlier as
     * `WORKER_SCHEMA_MISSING`.
     */
    private fun checkItemization(
        worker: WorkerInstance,
        ports: WorkerPorts?,
        issues: MutableList<WorkflowValidationIssue>
    ) {
        val itemization = worker.config.itemization
        // Workers that run once per whole input have nothing to check here.
        if (!itemization.isPerItem) return
        if (ports == null || !ports.hasSchema) return
        val inputs = ports.inputPorts.values
        // The checks run in order and stop at the first failure, so each worker gets at most one
        // ITEMIZATION_INVALID issue.
        if (inputs.isEmpty()) {
            issues += WorkflowValidationIssue(
                code = PlanIssueCode.ITEMIZATION_INVALID,
                severity = IssueSeverity.ERROR,
                message = "'${worker.effectiveDisplayName}' is set to run per item, but it has no input ports to iterate over. Turn \"Run per item\" off.",
                workerId = worker.id
            )
            return
        }
        val iterated = itemization.iteratedInputPortId
        // A blank id is treated the same as no choice.
        if (iterated.isNullOrBlank()) {
            issues += WorkflowValidationIssue(
                code = PlanIssueCode.ITEMIZATION_INVALID,
                severity = IssueSeverity.ERROR,
                message = "'${worker.effectiveDisplayName}' is set to run per item but no input port is chosen. Pick one of: ${inputs.joinToString { it.label }}.",
                workerId = worker.id
            )
            return
        }
        // The chosen id is matched against port ids, not labels, so this message lists ids while
        // the no-choice message lists labels.
        if (ports.inputPorts[iterated] == null) {
            issues += WorkflowValidationIssue(
                code = PlanIssueCode.ITEMIZATION_INVALID,
                severity = IssueSeverity.ERROR,
                message = "'${worker.effectiveDisplayName}' is set to run per item over '$iterated', which it does not declare. Declared input ports: ${inputs.joinToString { it.id }}.",
                workerId = worker.id,
                portId = iterated
            )
        }
    }

    /**
     * True only when folder paths are actually present. An empty UserFolders, a Mixed without
     * folders and every other variant give false.
     */
    private fun hasUserFolders(binding: InputBinding): Boolean = when (binding) {
        is InputBinding.UserFolders -> binding.paths.isNotEmpty()
        is InputBinding.Mixed -> binding.userFolders.isNotEmpty()
        else -> false
    }

    /**
     * Warnings that need both wire ends: fan-out meeting a SINGLE port, or a
     * bound folder feeding a SINGLE file port.
     */
    private fun checkConnectionPorts(
        workflow: Workflow,
        workerById: Map<String, WorkerInstance>,
        portsByWorkerId: Map<String, WorkerPorts>,
        issues: MutableList<WorkflowValidationIssue>
    ) {
        // Any unresolved piece skips the wire without an issue; those cases were already reported
        // in validate.
        workflow.effectiveConnections().forEach { connection ->
            val destInstance = workerById[connection.toWorkerId] ?: return@forEach
            val sourceInstance = workerById[connection.fromWorkerId] ?: return@forEach
            val destWorker = portsByWorkerId[connection.toWorkerId] ?: return@forEach
            val targetPort = destWorker.inputPorts[connection.toInputPortId] ?: return@forEach
            val sourceWorker = portsByWorkerId[connection.fromWorkerId] ?: return@forEach
            val sourcePort = sourceWorker.outputPorts[connection.fromOutputPortId] ?: return@forEach
            // Only SINGLE targets can receive more artifacts than they accept.
            if (targetPort.cardinality != ArtifactCardinality.SINGLE) return@forEach
            // A source port that is not MANY still qualifies when its worker runs per item, since
            // each run delivers its own artifact to the same port.
            if (sourcePort.cardinality != ArtifactCardinality.MANY &&
                !sourceInstance.config.itemization.isPerItem
            ) return@forEach
            checkPerItemSuggestion(
                issues = issues,
                destInstance = destInstance,
                targetPort = targetPort,
                sourceDescription = if (sourcePort.cardinality == ArtifactCardinality.MANY)
                    "Output '${sourcePort.label}' on '${sourceInstance.effectiveDisplayName}'"
                else
                    "'${sourceInstance.effectiveDisplayName}' runs per item, so its output '${sourcePort.label}'",
                connection = connection
            )
        }
        // A binding warns only when a SINGLE FILE port is fed a non-empty folder, which can
        // deliver several files.
        workflow.inputBindings.forEach { binding ->
            val destInstance = workerById[binding.workerId] ?: return@forEach
            val destWorker = portsByWorkerId[binding.workerId] ?: return@forEach
            val targetPort = destWorker.inputPorts[binding.inputPortId] ?: return@forEach
            if (targetPort.cardinality != ArtifactCardinality.SINGLE) return@forEach
            if (targetPort.kind != ArtifactKind.FILE) return@forEach
            if (!hasUserFolders(binding.binding)) return@forEach
            checkPerItemSuggestion(
                issues = issues,
                destInstance = destInstance,
                targetPort = targetPort,
                sourceDescription = "The bound folder",
                connection = null
            )
        }
    }

    /**
     * Adds at most one issue. Nothing when the destination already iterates over this port, a
     * pairing error when it iterates over another port, and otherwise a per-item warning.
     */
    private fun checkPerItemSuggestion(
        issues: MutableList<WorkflowValidationIssue>,
        destInstance: WorkerInstance,
        targetPort: WorkerInputPort,
        sourceDescription: String,
        connection: WorkflowConnection?
    ) {
        val itemization = destInstance.config.itemization
        // The suggestion only fits workers that run once per whole input.
        if (itemization.isPerItem) {
            // Already per item over another port: pairing two collections is
            // not supported.
            if (itemization.iteratedInputPortId != targetPort.id) {
                // Example: a worker iterating over 'images' with a fan-out wire into its SINGLE
                // 'mask' port gets this error, while the same wire into 'images' itself adds
                // nothing.
                issues += WorkflowValidationIssue(
                    code = PlanIssueCode.ITEMIZATION_PAIRING_UNSUPPORTED,
                    severity = IssueSeverity.ERROR,
                    message = "'${destInstance.effectiveDisplayName}' iterates over '${itemization.iteratedInputPortId}', but '${targetPort.label}' can also receive several artifacts. Pairing two collections item-by-item is not supported yet — iterate over '${targetPort.label}' instead, or reduce it to a single artifact.",
                    workerId = destInstance.id,
                    portId = targetPort.id,
                    connection = connection
                )
            }
            return
        }
        issues += WorkflowValidationIssue(
            code = PlanIssueCode.PER_ITEM_SUGGESTED,
            severity = IssueSeverity.WARNING,
            message = "$sourceDescription can deliver several artifacts to '${targetPort.label}' on '${destInstance.effectiveDisplayName}', which accepts one. This blocks at run time as soon as more than one arrives — turn on \"Run per item\" over '${targetPort.label}' to run once per artifact.",
            workerId = destInstance.id,
            portId = targetPort.id,
            connection = connection
        )
    }

    /**
     * Lists wires first, then binding entries, using display names where the worker is known. An
     * empty list becomes the fixed text 'no named sources'.
     */
    private fun describeSources(
        workflow: Workflow,
        workerId: String,
        portId: String
    ): String = buildList {
        val workerById = workflow.workers.associateBy { it.id }
        workflow.effectiveConnections()
            .filter { it.toWorkerId == workerId && it.toInputPortId == portId }
            .forEach { connection ->
                val sourceName = workerById[connection.fromWorkerId]?.effectiveDisplayName ?: connection.fromWorkerId
                // Wires are listed whether or not their ports resolved, so this list can name more
                // sources than sourceInputCount holds.
                add("connection from '$sourceName'.${connection.fromOutputPortId}")
            }
        workflow.inputBindings
            .filter { it.workerId == workerId && it.inputPortId == portId }
            .forEach { binding ->
                val namesById = workerById.mapValues { (_, w) -> w.effectiveDisplayName }
                addAll(describeBinding(binding.binding, namesById))
            }
    }.joinToString().ifBlank { "no named sources" }

    /**
     * Returns one entry per path or reference, so its size matches what addBindingCount adds for
     * the same binding. A Mixed binding is split into its four lists in the order files, folders,
     * outputs, pinned.
     */
    private fun describeBinding(
        binding: InputBinding,
        namesById: Map<String, String>
    ): List<String> = when (binding) {
        is InputBinding.UserFiles -> binding.paths.map { "file '$it'" }
        is InputBinding.UserFolders -> binding.paths.map { "folder '$it'" }
        is InputBinding.WorkerOutputs -> binding.refs.map { ref ->
            "bound output '${namesById[ref.workerId] ?: ref.workerId}'.${ref.outputPortId}"
        }
        is InputBinding.PinnedArtifacts -> binding.refs.map { ref ->
            "pinned artifact '${ref.runId}/${ref.workerId}.${ref.outputPortId}'"
        }
        is InputBinding.Mixed -> describeBinding(
            InputBinding.UserFiles(binding.userFiles), namesById
        ) + describeBinding(
            InputBinding.UserFolders(binding.userFolders), namesById
        ) + describeBinding(
            InputBinding.WorkerOutputs(binding.workerOutputs), namesById
        ) + describeBinding(
            InputBinding.PinnedArtifacts(binding.pinnedArtifacts), namesById
        )
    }

    /**
     * Each variant first adds its entry count and then runs the checks for its source kind. Mixed
     * runs the same checks for each non-empty part, so a Mixed holding only files is checked like
     * UserFiles.
     */
    private fun checkInputBinding(
        workflow: Workflow,
        binding: WorkflowInputBinding,
        port: WorkerInputPort,
        workspaceRoot: File?,
        sourceInputCount: MutableMap<Pair<String, String>, Int>,
        issues: MutableList<WorkflowValidationIssue>
    ) {
        when (val inputBinding = binding.binding) {
            is InputBinding.UserFiles -> {
                addBindingCount(sourceInputCount, binding, inputBinding.paths.size)
                checkSourceAllowed(port, InputSourceKind.USER_FILE, null, issues, binding)
                // User files always provide FILE artifacts, so any other port kind is a mismatch.
                checkArtifactKind(port, ArtifactKind.FILE, binding, issues)
                checkStaticPaths(inputBinding.paths, expectedFile = true, binding, port, workspaceRoot, issues)
            }

            is InputBinding.UserFolders -> {
                addBindingCount(sourceInputCount, binding, inputBinding.paths.size)
                checkSourceAllowed(port, InputSourceKind.USER_FOLDER, null, issues, binding)
                // Folders may fill FILE or FOLDER ports; checkFolderSource reports every other
                // kind.
                checkFolderSource(port, binding, issues)
                checkStaticPaths(inputBinding.paths, expectedFile = false, binding, port, workspaceRoot, issues)
            }

            is InputBinding.WorkerOutputs -> {
                addBindingCount(sourceInputCount, binding, inputBinding.refs.size)
                checkSourceAllowed(port, InputSourceKind.WORKER_OUTPUT, null, issues, binding)
                // Each referenced output gets its own existence and compatibility check, so one
                // binding can add several issues.
                inputBinding.refs.forEach { ref ->
                    checkOutputRef(workflow, ref, binding, port, issues)
                }
            }

            is InputBinding.PinnedArtifacts -> {
                addBindingCount(sourceInputCount, binding, inputBinding.refs.size)
                // Pinned artifacts get no kind, format or path checks here.
                checkSourceAllowed(port, InputSourceKind.PINNED_ARTIFACT, null, issues, binding)
            }

            is InputBinding.Mixed -> {
                addBindingCount(sourceInputCount, binding, countMixedSources(inputBinding))
                if (inputBinding.userFiles.isNotEmpty()) {
                    checkSourceAllowed(port, InputSourceKind.USER_FILE, null, issues, binding)
                    checkArtifactKind(port, ArtifactKind.FILE, binding, issues)
                    checkStaticPaths(inputBinding.userFiles, expectedFile = true, binding, port, workspaceRoot, issues)
                }
                if (inputBinding.userFolders.isNotEmpty()) {
                    checkSourceAllowed(port, InputSourceKind.USER_FOLDER, null, issues, binding)
                    checkFolderSource(port, binding, issues)
                    checkStaticPaths(inputBinding.userFolders, expectedFile = false, binding, port, workspaceRoot, issues)
                }
                if (inputBinding.workerOutputs.isNotEmpty()) {
                    checkSourceAllowed(port, InputSourceKind.WORKER_OUTPUT, null, issues, binding)
                    inputBinding.workerOutputs.forEach { ref ->
                        checkOutputRef(workflow, ref, binding, port, issues)
                    }
                }
                if (inputBinding.pinnedArtifacts.isNotEmpty()) {
                    checkSourceAllowed(port, InputSourceKind.PINNED_ARTIFACT, null, issues, binding)
                }
            }
        }
    }

    /**
     * Resolves the referenced worker from the workflow and its schema from the registry, then
     * reuses the wire compatibility check with the binding as the location.
     */
    private fun checkOutputRef(
        workflow: Workflow,
        ref: OutputPortRef,
        binding: WorkflowInputBinding,
        targetPort: WorkerInputPort,
        issues: MutableList<WorkflowValidationIssue>
    ) {
        val sourceInstance = workflow.workers.firstOrNull { it.id == ref.workerId }
        // An unknown worker is reported under UNKNOWN_WORKER_TYPE, placed on the binding's worker
        // and port.
        if (sourceInstance == null) {
            issues += WorkflowValidationIssue(
                code = PlanIssueCode.UNKNOWN_WORKER_TYPE,
                severity = IssueSeverity.ERROR,
                message = "Input binding references unknown worker '${ref.workerId}'.",
                workerId = binding.workerId,
                portId = binding.inputPortId
            )
            return
        }
        // No issue is added when the source type or its schema cannot be found; validate reports
        // that against the source worker itself.
        val sourceSchema = workerTypeRegistry.find(sourceInstance.workerTypeId)?.schema ?: return
        val sourcePort = sourceSchema.effectiveOutputPorts().firstOrNull { it.id == ref.outputPortId }
        if (sourcePort == null) {
            issues += WorkflowValidationIssue(
                code = PlanIssueCode.UNKNOWN_OUTPUT_PORT,
                severity = IssueSeverity.ERROR,
                message = "Input binding references unknown output port '${ref.outputPortId}' on '${sourceInstance.effectiveDisplayName}'.",
                workerId = binding.workerId,
                portId = binding.inputPortId
            )
            return
        }
        checkConnectionCompatibility(sourcePort, targetPort, null, issues, binding)
    }

    /**
     * The issue's location comes from the connection when one is given and otherwise from the
     * binding; with neither, the issue has no worker or port.
     */
    private fun checkSourceAllowed(
        port: WorkerInputPort,
        kind: InputSourceKind,
        connection: WorkflowConnection?,
        issues: MutableList<WorkflowValidationIssue>,
        binding: WorkflowInputBinding? = null
    ) {
        if (kind !in port.allowedSources) {
            issues += WorkflowValidationIssue(
                code = PlanIssueCode.SOURCE_NOT_ALLOWED,
                severity = severityFor(port),
                message = "Input '${port.label}' does not allow ${kind.name.lowercase()} sources.",
                workerId = connection?.toWorkerId ?: binding?.workerId,
                portId = connection?.toInputPortId ?: binding?.inputPortId,
                connection = connection
            )
        }
    }

    private fun checkArtifactKind(
        port: WorkerInputPort,
        kind: ArtifactKind,
        binding: WorkflowInputBinding,
        issues: MutableList<WorkflowValidationIssue>
    ) {
        // The binding's fixed kind is compared with the port's declared kind, and the severity
        // follows the port's required flag.
        if (port.kind != kind) {
            issues += WorkflowValidationIssue(
                code = PlanIssueCode.KIND_MISMATCH,
                severity = severityFor(port),
                message = "Input '${port.label}' expects ${port.kind.name.lowercase()} artifacts but the binding provides ${kind.name.lowercase()} artifacts.",
                workerId = binding.workerId,
                portId = binding.inputPortId
            )
        }
    }

    private fun checkFolderSource(
        port: WorkerInputPort,
        binding: WorkflowInputBinding,
        issues: MutableList<WorkflowValidationIssue>
    ) {
        if (port.kind != ArtifactKind.FOLDER && port.kind != ArtifactKind.FILE) {
            issues += WorkflowValidationIssue(
                code = PlanIssueCode.KIND_MISMATCH,
                severity = severityFor(port),
                message = "Input '${port.label}' cannot be filled from a user folder source.",
                workerId = binding.workerId,
                portId = binding.inputPortId
            )
        }
    }

    /**
     * Kind is compared first. A kind mismatch returns before the format check, so each call adds
     * at most one issue.
     */
    private fun checkConnectionCompatibility(
        source: WorkerOutputPort,
        target: WorkerInputPort,
        connection: WorkflowConnection?,
        issues: MutableList<WorkflowValidationIssue>,
        binding: WorkflowInputBinding? = null
    ) {
        if (source.kind != target.kind) {
            issues += WorkflowValidationIssue(
                code = PlanIssueCode.KIND_MISMATCH,
                severity = severityFor(target),
                message = "Output '${source.label}' produces ${source.kind.name.lowercase()} artifacts but input '${target.label}' expects ${target.kind.name.lowercase()} artifacts.",
                workerId = connection?.toWorkerId ?: binding?.workerId,
                portId = connection?.toInputPortId ?: binding?.inputPortId,
                connection = connection
            )
            return
        }
        // ArtifactFormatResolver decides the result. COMPATIBLE adds nothing, UNKNOWN only warns,
        // and INCOMPATIBLE uses the port's severity.
        when (ArtifactFormatResolver.checkCompatibility(source.producedFormats, target.acceptedFormats)) {
            PortCompatibility.COMPATIBLE -> Unit
            PortCompatibility.UNKNOWN -> {
                issues += WorkflowValidationIssue(
                    code = PlanIssueCode.FORMAT_UNKNOWN,
                    severity = IssueSeverity.WARNING,
                    message = "Format compatibility between output '${source.label}' and input '${target.label}' is unknown.",
                    workerId = connection?.toWorkerId ?: binding?.workerId,
                    portId = connection?.toInputPortId ?: binding?.inputPortId,
                    connection = connection
                )
            }
            PortCompatibility.INCOMPATIBLE -> {
                issues += WorkflowValidationIssue(
                    code = PlanIssueCode.FORMAT_MISMATCH,
                    severity = severityFor(target),
                    message = "Output '${source.label}' produces ${source.producedFormats.describeFormats()} but input '${target.label}' accepts ${target.acceptedFormats.describeFormats()}.",
                    workerId = connection?.toWorkerId ?: binding?.workerId,
                    portId = connection?.toInputPortId ?: binding?.inputPortId,
                    connection = connection
                )
            }
        }
    }

    private fun checkStaticPaths(
        paths: List<String>,
        expectedFile: Boolean,
        binding: WorkflowInputBinding,
        port: WorkerInputPort,
        workspaceRoot: File?,
        issues: MutableList<WorkflowValidationIssue>
    ) {
        // Without a workspace root no path is checked, absolute ones included.
        if (workspaceRoot == null) return
        // Relative paths resolve against the workspace root, and absolute ones are used as they
        // are. Example: 'data/a.csv' under root '/ws' is checked as '/ws/data/a.csv'.
        paths.forEach { rawPath ->
            val file = File(rawPath).let { path ->
                if (path.isAbsolute) path else workspaceRoot.resolve(rawPath)
            }
            // A missing path skips the kind check, so each path yields at most one issue.
            if (!file.exists()) {
                issues += WorkflowValidationIssue(
                    code = PlanIssueCode.STATIC_PATH_MISSING,
                    severity = severityFor(port),
                    message = "Static input path '${file.path}' does not exist.",
                    workerId = binding.workerId,
                    portId = binding.inputPortId
                )
                return@forEach
            }
            val matches = if (expectedFile) file.isFile else file.isDirectory
            if (!matches) {
                issues += WorkflowValidationIssue(
                    code = PlanIssueCode.STATIC_PATH_KIND_MISMATCH,
                    severity = severityFor(port),
                    message = "Static input path '${file.path}' is a ${if (file.isDirectory) "folder" else "file"} but the binding expects a ${if (expectedFile) "file" else "folder"}.",
                    workerId = binding.workerId,
                    portId = binding.inputPortId
                )
            }
        }
    }

    private fun checkOutputPaths(
        workflow: Workflow,
        workerId: String,
        ports: List<WorkerOutputPort>,
        issues: MutableList<WorkflowValidationIssue>
    ) {
        // The instance is looked up only for its display name; an unknown id means no checks at
        // all.
        val instance = workflow.workers.firstOrNull { it.id == workerId } ?: return
        // Maps each normalized path to the first port id that used it, and later ports with the
        // same path are reported against that first one. Example: port 'a' with 'out/x' and port
        // 'b' with 'out/./x' collide on 'out/x'.
        val seen = mutableMapOf<String, String>()
        ports.forEach { port ->
            val normalized = normalizeOutputPath(port.path)
            normalized.fold(
                onSuccess = { path ->
                    val previous = seen[path]
                    if (previous != null) {
                        issues += WorkflowValidationIssue(
                            code = PlanIssueCode.OUTPUT_PATH_COLLISION,
                            severity = IssueSeverity.ERROR,
                            message = "Output ports '$previous' and '${port.id}' on '${instance.effectiveDisplayName}' use the same output path '$path'.",
                            workerId = workerId,
                            portId = port.id
                        )
                    } else {
                        // Invalid paths never enter seen, so they cannot take part in a collision.
                        seen[path] = port.id
                    }
                },
                onFailure = { error ->
                    issues += WorkflowValidationIssue(
                        code = PlanIssueCode.OUTPUT_PATH_INVALID,
                        severity = IssueSeverity.ERROR,
                        message = "Output port '${port.label}' on '${instance.effectiveDisplayName}' has invalid path '${port.path}': ${error.message}",
                        workerId = workerId,
                        portId = port.id
                    )
                }
            )
        }
    }

    /**
     * Returns a failed Result instead of throwing, and the failure message becomes part of the
     * OUTPUT_PATH_INVALID text.
     */
    private fun normalizeOutputPath(rawPath: String): Result<String> = runCatching {
        val trimmed = rawPath.trim()
        // A blank path stands for the worker's output root '.', so two blank paths on one worker
        // collide.
        val path = if (trimmed.isBlank()) {
            Paths.get(".")
        } else {
            Paths.get(trimmed).normalize()
        }
        // The leading-slash checks also reject paths such as '/out', which Windows does not treat
        // as absolute because they have no drive letter.
        require(!path.isAbsolute && !trimmed.startsWith("/") && !trimmed.startsWith("\\")) {
            "Output port path must be relative"
        }
        // This is checked after normalize, which cancels '..' steps that follow a name. 'a/../b'
        // becomes 'b' and passes, but '../b' keeps its '..' and fails.
        require(path.none { it.toString() == ".." }) {
            "Output port path cannot contain '..'"
        }
        // Backslashes become forward slashes, so the collision check in checkOutputPaths treats
        // both separators alike: 'out\x' and 'out/x' give the same key.
        path.toString().replace('\\', '/')
    }.recoverCatching { error ->
        if (error is InvalidPathException) {
            throw IllegalArgumentException(error.reason)
        }
        throw error
    }

    /**
     * Returns null without any issue when the worker has no schema, so unknown-port errors are
     * raised only against real schemas. workerId defaults to the connection's target, so callers
     * that pass a binding must supply it themselves.
     */
    private fun findInputPort(
        worker: WorkerPorts,
        portId: String,
        connection: WorkflowConnection?,
        issues: MutableList<WorkflowValidationIssue>,
        workerId: String? = connection?.toWorkerId
    ): WorkerInputPort? {
        if (!worker.hasSchema) return null
        return worker.inputPorts[portId].also { port ->
            if (port == null) {
                issues += WorkflowValidationIssue(
                    code = PlanIssueCode.UNKNOWN_INPUT_PORT,
                    severity = IssueSeverity.ERROR,
                    message = "Unknown input port '$portId'.",
                    workerId = workerId,
                    portId = portId,
                    connection = connection
                )
            }
        }
    }

    /**
     * Works like findInputPort for outputs. The issue is placed on the connection's source worker,
     * or on no worker when connection is null.
     */
    private fun findOutputPort(
        worker: WorkerPorts,
        portId: String,
        connection: WorkflowConnection?,
        issues: MutableList<WorkflowValidationIssue>
    ): WorkerOutputPort? {
        if (!worker.hasSchema) return null
        return worker.outputPorts[portId].also { port ->
            if (port == null) {
                issues += WorkflowValidationIssue(
                    code = PlanIssueCode.UNKNOWN_OUTPUT_PORT,
                    severity = IssueSeverity.ERROR,
                    message = "Unknown output port '$portId'.",
                    workerId = connection?.fromWorkerId,
                    portId = portId,
                    connection = connection
                )
            }
        }
    }

    private fun countConnection(
        counts: MutableMap<Pair<String, String>, Int>,
        key: Pair<String, String>
    ) {
        // Each resolved wire adds exactly one source, whatever its output cardinality.
        counts[key] = (counts[key] ?: 0) + 1
    }

    private fun addBindingCount(
        counts: MutableMap<Pair<String, String>, Int>,
        binding: WorkflowInputBinding,
        count: Int
    ) {
        val key = binding.workerId to binding.inputPortId
        // count can be 0 for an empty binding. The key then exists with value 0, which the last
        // pass reads the same as an absent key.
        counts[key] = (counts[key] ?: 0) + count
    }

    private fun countMixedSources(binding: InputBinding.Mixed): Int {
        // Sum of all four lists, equal to the number of entries describeBinding lists for the same
        // Mixed binding.
        return binding.userFiles.size +
            binding.userFolders.size +
            binding.workerOutputs.size +
            binding.pinnedArtifacts.size
    }

    /**
     * Counts only non-empty pinned lists, so an empty PinnedArtifacts binding gets no warning.
     */
    private fun hasPinnedArtifacts(binding: InputBinding): Boolean = when (binding) {
        is InputBinding.PinnedArtifacts -> binding.refs.isNotEmpty()
        is InputBinding.Mixed -> binding.pinnedArtifacts.isNotEmpty()
        else -> false
    }

    /**
     * Reads the per-instance required flag computed in validate, not the schema default.
     */
    private fun severityFor(port: WorkerInputPort): IssueSeverity =
        if (port.required) IssueSeverity.ERROR else IssueSeverity.WARNING

    /**
     * An empty format list is shown as the id of ArtifactFormat.any().
     */
    private fun List<ArtifactFormat>.describeFormats(): String =
        ifEmpty { listOf(ArtifactFormat.any()) }.joinToString { it.id }

    /**
     * Port maps keyed by port id. hasSchema separates a missing schema from a schema that declares
     * no ports, since both give empty maps.
     */
    private data class WorkerPorts(
        val inputPorts: Map<String, WorkerInputPort>,
        val outputPorts: Map<String, WorkerOutputPort>,
        val hasSchema: Boolean
    )
}
