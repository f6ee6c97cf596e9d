/*
 * Builds a design-time inspection of a workflow: a preflight report, an execution plan, and, for
 * each input port of every worker whose type is registered, the sources attached to it with their
 * availability. resolve is the only entry point; it builds a worker map, a pinned-artifact map and
 * the plan once, and the private helpers read them. Connections and bindings are gathered per
 * port. Bindings expand by kind into file, folder, worker-output or pinned-artifact sources, with
 * Mixed split into all four. Worker-output sources are graded against the plan, while files and
 * pinned artifacts are checked on disk at call time.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.workerplugin.sdk.domain.InputBinding
import com.quameren.workerplugin.sdk.domain.OutputPortRef
import com.quameren.workerplugin.sdk.domain.PinnedArtifactRef

import java.io.File

/**
 * The registry supplies port schemas and fallback display names for workers, both for the
 * inspected worker and for source workers named in messages.
 */
class WorkflowInputResolver(
    private val workerTypeCatalog: WorkerTypeRegistry,
) {
    fun resolve(
        workflow: Workflow,
        workingDirectory: File?,
        pinnedArtifacts: List<PinnedArtifact>,
    ): WorkflowDesignInspection {
        // A fresh collector is built per call, so the report is derived from the same arguments as
        // the rest of the inspection but independently of it.
        val validation = PreflightCollector(workerTypeCatalog).collectPreflightReport(workflow, workingDirectory, pinnedArtifacts)
        // Keyed by ref so that bindings and the planner resolve artifacts by equality; if two
        // artifacts share a ref, associateBy keeps the last one.
        val pinnedArtifactMap = pinnedArtifacts.associateBy { it.toRef() }
        // The planner's artifact resolver drops refs with no matching pinned artifact via
        // mapNotNull, so unresolved refs are simply absent from what the planner sees rather than
        // raising.
        val executionPlan = WorkflowPlanner(
            workerTypes = workerTypeCatalog,
            artifactResolver = { refs -> refs.mapNotNull(pinnedArtifactMap::get) },
        ).plan(workflow)
        // Used to name source workers; a ref to an id not in the workflow falls back to the raw id
        // in describeWorkerOutput.
        val workerMap = workflow.workers.associateBy { it.id }
        val inputs = workflow.workers.flatMap { worker ->
            // Workers whose type is unknown contribute no input ports.
            val schema = workerTypeCatalog.find(worker.workerTypeId)?.schema ?: return@flatMap emptyList()
            schema.effectiveInputPorts().map { port ->
                // Whether a port is required can depend on the worker's configured parameters.
                val requiredPort = port.copy(required = port.isRequired(worker.config.parameters))
                // A connection counts only when both its target worker id and target port id match
                // this port.
                val inboundConnections = workflow.effectiveConnections().filter {
                    it.toWorkerId == worker.id && it.toInputPortId == requiredPort.id
                }
                val inboundBindings = workflow.inputBindings.filter {
                    it.workerId == worker.id && it.inputPortId == requiredPort.id
                }
                val connectionSources = inboundConnections.map { connection ->
                    describeWorkerOutput(
                        linkKind = PortLinkKind.CONNECTION,
                        outputRef = OutputPortRef(connection.fromWorkerId, connection.fromOutputPortId),
                        workerMap = workerMap,
                        executionPlan = executionPlan,
                    )
                }
                // flatMap because one binding can yield several sources, e.g. a UserFiles binding
                // with three paths contributes three entries.
                val bindingSources = inboundBindings.flatMap { binding ->
                    resolveBinding(
                        binding = binding.binding,
                        workingDirectory = workingDirectory,
                        pinnedArtifactMap = pinnedArtifactMap,
                        workerMap = workerMap,
                        executionPlan = executionPlan,
                    )
                }
                // Connection sources are listed first, then binding sources, and the counts below
                // are taken from these same lists so they always add up to attachedSourceCount.
                val sources = connectionSources + bindingSources
                // Worker name falls back from the instance's own name to the type's name to
                // effectiveDisplayName. Policy is ADDITIVE only for a cardinality named MANY;
                // every other cardinality reports EXACTLY_ONE.
                WorkflowInputPortInspection(
                    workerId = worker.id,
                    workerName = worker.displayName
                        ?: workerTypeCatalog.find(worker.workerTypeId)?.displayName
                        ?: worker.effectiveDisplayName,
                    portId = requiredPort.id,
                    portLabel = requiredPort.label,
                    required = requiredPort.required,
                    cardinality = requiredPort.cardinality.name,
                    resolutionPolicy = if (requiredPort.cardinality.name == "MANY") "ADDITIVE" else "EXACTLY_ONE",
                    attachedSourceCount = sources.size,
                    connectionSourceCount = connectionSources.size,
                    bindingSourceCount = bindingSources.size,
                    hasConnectionAndBinding = connectionSources.isNotEmpty() && bindingSources.isNotEmpty(),
                    sources = sources,
                )
            }
        }
        return WorkflowDesignInspection(
            validation = validation,
            executionPlan = executionPlan,
            inputPorts = inputs,
        )
    }

    /**
     * Each leaf kind yields one source per listed path or ref, so an empty list yields nothing.
     * Mixed recurses once per kind, wrapping each sublist in its leaf binding, and concatenates
     * the results in files, folders, outputs, artifacts order.
     */
    private fun resolveBinding(
        binding: InputBinding,
        workingDirectory: File?,
        pinnedArtifactMap: Map<PinnedArtifactRef, PinnedArtifact>,
        workerMap: Map<String, WorkerInstance>,
        executionPlan: WorkflowExecutionPlan,
    ): List<WorkflowInputSourceInspection> {
        return when (binding) {
            is InputBinding.UserFiles -> binding.paths.map { path ->
                describeUserPath(path = path, workingDirectory = workingDirectory, expectedFolder = false)
            }
            is InputBinding.UserFolders -> binding.paths.map { path ->
                describeUserPath(path = path, workingDirectory = workingDirectory, expectedFolder = true)
            }
            is InputBinding.WorkerOutputs -> binding.refs.map { ref ->
                describeWorkerOutput(
                    linkKind = PortLinkKind.BINDING,
                    outputRef = ref,
                    workerMap = workerMap,
                    executionPlan = executionPlan,
                )
            }
            is InputBinding.PinnedArtifacts -> binding.refs.map { ref -> describePinnedArtifact(ref, pinnedArtifactMap) }
            is InputBinding.Mixed ->
                resolveBinding(InputBinding.UserFiles(binding.userFiles), workingDirectory, pinnedArtifactMap, workerMap, executionPlan) +
                    resolveBinding(InputBinding.UserFolders(binding.userFolders), workingDirectory, pinnedArtifactMap, workerMap, executionPlan) +
                    resolveBinding(InputBinding.WorkerOutputs(binding.workerOutputs), workingDirectory, pinnedArtifactMap, workerMap, executionPlan) +
                    resolveBinding(InputBinding.PinnedArtifacts(binding.pinnedArtifacts), workingDirectory, pinnedArtifactMap, workerMap, executionPlan)
        }
    }

    private fun describeUserPath(
        path: String,
        workingDirectory: File?,
        expectedFolder: Boolean,
    ): WorkflowInputSourceInspection {
        // Relative paths are resolved against the working directory when one is given.
        val resolved = workingDirectory?.resolve(path) ?: File(path)
        // Both existence and kind must match: a folder binding whose path names a regular file is
        // MISSING, as is a file binding pointing at a directory.
        val available = resolved.exists() && if (expectedFolder) resolved.isDirectory else resolved.isFile
        val sourceKind = if (expectedFolder) ArtifactSourceKind.USER_FOLDER else ArtifactSourceKind.USER_FILE
        val availabilityMessage = if (available) {
            "Project ${if (expectedFolder) "folder" else "file"} '$path' is available now."
        } else {
            "Attached project ${if (expectedFolder) "folder" else "file"} '$path' is missing or has the wrong kind."
        }
        return WorkflowInputSourceInspection(
            attachment = PortLinkKind.BINDING,
            type = sourceKind,
            status = if (available) SourceAvailability.AVAILABLE_NOW else SourceAvailability.MISSING,
            path = path,
            detail = availabilityMessage,
        )
    }

    private fun describePinnedArtifact(
        ref: PinnedArtifactRef,
        pinnedArtifactMap: Map<PinnedArtifactRef, PinnedArtifact>,
    ): WorkflowInputSourceInspection {
        val artifact = pinnedArtifactMap[ref]
        // Available only when the ref resolves, the artifact has a path, and that path exists; the
        // == true comparison turns a null at either step into false. Kind is not checked here.
        val available = artifact?.path?.let { File(it).exists() } == true
        // The available message omits the manifest id while the missing one includes it, so an
        // unresolved ref can be told apart by manifest.
        return WorkflowInputSourceInspection(
            attachment = PortLinkKind.BINDING,
            type = ArtifactSourceKind.PINNED_ARTIFACT,
            status = if (available) SourceAvailability.AVAILABLE_NOW else SourceAvailability.MISSING,
            sourceWorkerId = ref.workerId,
            outputPortId = ref.outputPortId,
            path = artifact?.path,
            pinnedArtifactRef = ref,
            detail = if (available) {
                "Pinned artifact from ${ref.runId}/${ref.workerId}.${ref.outputPortId} is available now."
            } else {
                "Pinned artifact ${ref.runId}/${ref.workerId}.${ref.outputPortId}/${ref.artifactManifestId} is unresolved or missing on disk."
            },
        )
    }

    private fun describeWorkerOutput(
        linkKind: PortLinkKind,
        outputRef: OutputPortRef,
        workerMap: Map<String, WorkerInstance>,
        executionPlan: WorkflowExecutionPlan,
    ): WorkflowInputSourceInspection {
        // A source worker absent from the workflow still produces an entry, named by its id; its
        // status then depends only on the plan's id sets.
        val sourceWorker = workerMap[outputRef.workerId]
        val workerName = sourceWorker?.let {
            it.displayName ?: workerTypeCatalog.find(it.workerTypeId)?.displayName ?: it.effectiveDisplayName
        } ?: outputRef.workerId
        // A blocked source worker takes precedence over being part of the run.
        val availability = when (outputRef.workerId) {
            in executionPlan.blockedWorkerIds -> SourceAvailability.SOURCE_WORKER_BLOCKED
            in executionPlan.executableWorkerIds -> SourceAvailability.EXPECTED_FROM_CURRENT_RUN
            else -> SourceAvailability.SOURCE_WORKER_NOT_IN_RUN
        }
        // availability can only be one of the three values assigned above, so the error branch is
        // not reached from that when.
        val message = when (availability) {
            SourceAvailability.EXPECTED_FROM_CURRENT_RUN -> "Output $workerName.${outputRef.outputPortId} is expected from a worker in this run."
            SourceAvailability.SOURCE_WORKER_BLOCKED -> "Output $workerName.${outputRef.outputPortId} is attached, but its source worker is blocked."
            SourceAvailability.SOURCE_WORKER_NOT_IN_RUN -> "Output $workerName.${outputRef.outputPortId} is attached, but its source worker will not run in this run."
            else -> error("Unexpected worker-output source status: $availability")
        }
        // linkKind is passed through, so the same shape reports CONNECTION for wired outputs from
        // resolve and BINDING for outputs bound via resolveBinding.
        return WorkflowInputSourceInspection(
            attachment = linkKind,
            type = ArtifactSourceKind.WORKER_OUTPUT,
            status = availability,
            sourceWorkerId = outputRef.workerId,
            sourceWorkerName = workerName,
            outputPortId = outputRef.outputPortId,
            detail = message,
        )
    }
}
