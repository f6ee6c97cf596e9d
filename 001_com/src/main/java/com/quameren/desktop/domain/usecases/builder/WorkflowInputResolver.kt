/*
 * Works out, for each input port of each worker in a workflow, which sources feed it and whether
 * each source will be there when the run starts. planRun first builds the run context and a
 * reachability analysis. It then walks every worker whose type schema is registered, and every
 * effective input port of that worker. For each port it gathers the incoming connections and the
 * direct bindings and resolves each one into an InputSourceStatus. Worker-output sources are
 * judged by the reachability sets, while user paths and pinned artifacts are checked on disk.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowConnection
import com.quameren.desktop.domain.models.builder.WorkflowInputBinding
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.workerplugin.sdk.domain.InputBinding
import com.quameren.workerplugin.sdk.domain.OutputPortRef
import com.quameren.workerplugin.sdk.domain.PinnedArtifactRef
import java.io.File

/**
 * Resolves, for every input port of a workflow's workers, which sources feed it
 * (connections and direct bindings) and whether each source is available.
 */
class WorkflowInputResolver(
    private val workerCatalog: WorkerTypeRegistry
) {

    /** Builds the run context, the reachability of workers and the per-port input resolution. */
    fun planRun(workflow: Workflow, file: File?, pinnedArtifacts: List<PinnedArtifact>): RunPlan {
        // The context comes from the same three inputs, but nothing below reads it; it is only
        // passed into the returned RunPlan.
        val context = RunContextFactory(workerCatalog).create(workflow, file, pinnedArtifacts)
        // Pinned artifacts are keyed by their ref; if two artifacts share a ref, associateBy keeps
        // the last one.
        val pinned = pinnedArtifacts.associateBy(PinnedArtifact::toRef)
        // The analyzer gets a lookup that turns refs into pinned artifacts, and mapNotNull
        // silently drops refs with no matching entry.
        val reachability = ReachabilityAnalyzer(workerCatalog) {
            refs -> refs.mapNotNull(pinned::get)
        }.analyze(workflow)
        // Indexes workers by id for display-name lookups in resolveWorkerOutput; if ids repeat,
        // the last worker wins.
        val workers = workflow.workers.associateBy { it: WorkerInstance -> it.id }

        val ports = workflow.workers.flatMap { instance: WorkerInstance ->
            val type = workerCatalog.find(instance.workerTypeId)
            // A worker whose type is unregistered or has no schema contributes no ports, so it is
            // absent from inputPorts entirely.
            val schema = type?.schema ?: return@flatMap emptyList()
            schema.effectiveInputPorts().map { declared -> run {
                // Requiredness is recomputed from this instance's parameters, so the same declared
                // port can be required on one instance and optional on another.
                val port = declared.copy(
                    required = declared.isRequired(instance.config.parameters),
                )
                // Each connection that targets this worker and port becomes one source. Duplicate
                // connections are not merged, so each one adds to the counts.
                val connectionRefs = workflow.effectiveConnections()
                    .filter { it: WorkflowConnection ->
                        it.toWorkerId == instance.id && it.toInputPortId == port.id
                    }
                    .map { OutputPortRef(it.fromWorkerId, it.fromOutputPortId) }
                // A single binding can expand into several sources, which is why the bindings are
                // flatMapped below.
                val bindings = workflow.inputBindings
                    .filter { it.workerId == instance.id && it.inputPortId == port.id }
                val connectionSources = connectionRefs.map { ref -> resolveWorkerOutput(ConnectionKind.CONNECTION, ref, workers, reachability) }
                val bindingSources = bindings.flatMap { binding: WorkflowInputBinding ->
                    resolveBinding(binding.binding, file, pinned, workers, reachability)
                }
                // Connection sources come first, then binding sources. For example, 2 connections
                // plus a binding with 3 user files give a totalSourceCount of 5.
                val sources = connectionSources + bindingSources
                ResolvedInputPort(
                    workerInstanceId = instance.id,
                    workerDisplayName = instance.displayName
                        ?: workerCatalog.find(instance.workerTypeId)?.displayName
                        ?: instance.effectiveDisplayName,
                    portId = port.id,
                    portLabel = port.label,
                    required = port.required,
                    cardinality = port.cardinality.name,
                    mergeSemantics = if (port.cardinality.name == "MANY") "ADDITIVE" else "EXACTLY_ONE",
                    totalSourceCount = sources.size,
                    connectionSourceCount = connectionSources.size,
                    directBindingSourceCount = bindingSources.size,
                    hasConnectionAndDirectBinding = connectionSources.isNotEmpty() &&
                        bindingSources.isNotEmpty(),
                    sources = sources,
                )
            } }
        }

        return RunPlan(context = context, reachability = reachability, inputPorts = ports)
    }

    /**
     * Each variant maps one status per entry. Mixed splits into the four single-kind bindings and
     * concatenates them in the order files, folders, worker outputs, pinned artifacts. For
     * example, a Mixed binding with 2 files and 1 pinned artifact yields 3 statuses in that order.
     */
    private fun resolveBinding(binding: InputBinding, projectFolder: File?, pinnedArtifacts: Map<PinnedArtifactRef, PinnedArtifact>, workerOutputPorts: Map<String, WorkerInstance>, reachability: RunReachability): List<InputSourceStatus> = when (binding) {
        is InputBinding.UserFiles -> binding.paths.map { resolveUserPath(it, projectFolder, false) }
        is InputBinding.UserFolders -> binding.paths.map { resolveUserPath(it, projectFolder, true) }
        is InputBinding.WorkerOutputs -> binding.refs.map {
            // These sources are tagged BINDING, which separates worker outputs attached directly
            // from those that arrive through connections.
            resolveWorkerOutput(ConnectionKind.BINDING, it, workerOutputPorts, reachability)
        }
        is InputBinding.PinnedArtifacts -> binding.refs.map { resolvePinnedArtifact(it, pinnedArtifacts) }
        is InputBinding.Mixed -> resolveBinding(InputBinding.UserFiles(binding.userFiles), projectFolder, pinnedArtifacts, workerOutputPorts, reachability) +
            resolveBinding(InputBinding.UserFolders(binding.userFolders), projectFolder, pinnedArtifacts, workerOutputPorts, reachability) +
            resolveBinding(InputBinding.WorkerOutputs(binding.workerOutputs), projectFolder, pinnedArtifacts, workerOutputPorts, reachability) +
            resolveBinding(InputBinding.PinnedArtifacts(binding.pinnedArtifacts), projectFolder, pinnedArtifacts, workerOutputPorts, reachability)
    }

    private fun resolveUserPath(path: String, projectFolder: File?, folder: Boolean): InputSourceStatus {
        // A relative path is resolved against the project folder. An absolute path is returned
        // unchanged by File.resolve. With no project folder, the path is taken relative to the
        // process working directory.
        val resolved = projectFolder?.resolve(path) ?: File(path)
        // The entry must exist and be of the expected kind, so a folder binding that points at a
        // regular file is reported as MISSING.
        val exists = resolved.exists() && if (folder) resolved.isDirectory else resolved.isFile
        return InputSourceStatus(
            kind = ConnectionKind.BINDING,
            sourceKind = if (folder) SourceKind.USER_FOLDER else SourceKind.USER_FILE,
            availability = if (exists) InputAvailability2.AVAILABLE_NOW else InputAvailability2.MISSING,
            path = path,
            reason = if (exists) "Project ${if (folder) "folder" else "file"} '$path' is available now."
            else "Attached project ${if (folder) "folder" else "file"} '$path' is missing or has the wrong kind.",
        )
    }

    private fun resolvePinnedArtifact(ref: PinnedArtifactRef, pinned: Map<PinnedArtifactRef, PinnedArtifact>): InputSourceStatus {
        val artifact = pinned[ref]
        // The result is MISSING when the ref has no pinned entry, when its path is null, or when
        // nothing exists at that path. Only existence is checked, not whether the path is a file
        // or a folder.
        val exists = artifact?.path?.let(::File)?.exists() == true
        return InputSourceStatus(
            kind = ConnectionKind.BINDING,
            sourceKind = SourceKind.PINNED_ARTIFACT,
            availability = if (exists) InputAvailability2.AVAILABLE_NOW else InputAvailability2.MISSING,
            sourceWorkerId = ref.workerId,
            sourceOutputPortId = ref.outputPortId,
            pinnedArtifact = ref,
            path = artifact?.path,
            reason = if (exists) "Pinned artifact from ${ref.runId}/${ref.workerId}.${ref.outputPortId} is available now."
            else "Pinned artifact ${ref.runId}/${ref.workerId}.${ref.outputPortId}/${ref.artifactManifestId} is unresolved or missing on disk.",
        )
    }

    private fun resolveWorkerOutput(
        kind: ConnectionKind,
        ref: OutputPortRef,
        workers: Map<String, WorkerInstance>,
        reachability: RunReachability,
    ): InputSourceStatus {
        // If the id is not a worker in this workflow, the raw id is used as the display name.
        val worker = workers[ref.workerId]
        val name = worker?.let {
            it.displayName
                ?: workerCatalog.find(it.workerTypeId)?.displayName
                ?: it.effectiveDisplayName
        } ?: ref.workerId
        // A blocked source worker takes precedence over it being expected in this run.
        val availability = when {
            reachability.blockedWorkers.contains(ref.workerId) -> InputAvailability2.SOURCE_WORKER_BLOCKED
            // A worker that is in neither set, including an id unknown to the workflow, counts as
            // not in this run.
            reachability.expectedWorkers.contains(ref.workerId) -> InputAvailability2.EXPECTED_FROM_CURRENT_RUN
            else -> InputAvailability2.SOURCE_WORKER_NOT_IN_RUN
        }
        return InputSourceStatus(
            kind = kind,
            sourceKind = SourceKind.WORKER_OUTPUT,
            availability = availability,
            sourceWorkerId = ref.workerId,
            sourceWorkerDisplayName = name,
            sourceOutputPortId = ref.outputPortId,
            reason = when (availability) {
                // The three branches cover every value the when above can produce.
                InputAvailability2.EXPECTED_FROM_CURRENT_RUN -> "Output $name.${ref.outputPortId} is expected from a worker in this run."
                InputAvailability2.SOURCE_WORKER_BLOCKED -> "Output $name.${ref.outputPortId} is attached, but its source worker is blocked."
                InputAvailability2.SOURCE_WORKER_NOT_IN_RUN -> "Output $name.${ref.outputPortId} is attached, but its source worker will not run in this run."
                else -> error("Unexpected worker-output source status: $availability")
            },
        )
    }
}
