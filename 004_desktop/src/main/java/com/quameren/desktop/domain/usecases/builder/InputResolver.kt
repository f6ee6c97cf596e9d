package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchema
import com.quameren.workerplugin.sdk.domain.ArtifactCardinality
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import com.quameren.workerplugin.sdk.domain.ArtifactSource
import com.quameren.workerplugin.sdk.domain.InputBinding
import com.quameren.workerplugin.sdk.domain.InputSourceKind
import com.quameren.workerplugin.sdk.domain.OutputPortRef
import com.quameren.workerplugin.sdk.domain.PinnedArtifactRef
import com.quameren.workerplugin.sdk.domain.ResolvedArtifact
import com.quameren.workerplugin.sdk.domain.ResolvedInputPort
import com.quameren.workerplugin.sdk.domain.ResolvedWorkerInputs
import com.quameren.workerplugin.sdk.domain.WorkerInputPort
import java.io.File
import java.nio.file.Files

/**
 * Resolves a worker instance's typed input ports to the concrete artifacts a run will consume.
 *
 * For each declared input port the resolver walks every binding attached to it (user files, user
 * folders, another step's outputs, or pinned artifacts) and every incoming connection, normalizes
 * each to a [ResolvedArtifact], and filters by the port's accepted formats. Missing-required and
 * cardinality problems are reported as [WorkflowInputResolutionIssue]s.
 *
 * [mode] selects the safety boundary: [RunMode.WORKFLOW] (the default) confines every direct-path
 * input -- a user file or folder -- to the port's allowed sources, and [RunMode.TEST_FIXTURE]
 * additionally permits direct paths inside the test's own [fixtureRoot].
 */
class InputResolver(
    private val artifactResolver: RunArtifactResolver = RunArtifactResolver(),
    private val pinnedArtifactLookup: (List<PinnedArtifactRef>) -> List<PinnedArtifact> = { emptyList() },
    private val mode: RunMode = RunMode.WORKFLOW,
    private val fixtureRoot: File? = null,
) {

    // Canonicalised once on first use rather than per input. Lazily so WORKFLOW mode (which
    // never consults the root) computes nothing.
    private val canonicalFixtureRoot: File? by lazy { fixtureRoot?.let { runCatching { it.canonicalFile }.getOrNull() } }

    /**
     * Resolves inputs for [instance] against [schema]. [userBaseDir] anchors relative paths in
     * the workflow; [runFolder] is searched when an upstream step's output port is referenced.
     * [selection] limits upstream edges to refs the run actually selected; null applies no such
     * limit.
     */
    fun resolveInputs(
        instance: WorkerInstance,
        workflow: Workflow,
        schema: WorkerPluginSchema,
        userBaseDir: File,
        runFolder: File,
        selection: RuntimeInputSelection? = null,
    ): ResolvedWorkerInputs = resolveInputsWithLimits(instance, workflow, schema, userBaseDir, runFolder, emptyMap(), selection)

    // `limits` is keyed by port id, and a port absent from the map is resolved without a cap.
    private fun resolveInputsWithLimits(
        instance: WorkerInstance,
        workflow: Workflow,
        schema: WorkerPluginSchema,
        userBaseDir: File,
        runFolder: File,
        limits: Map<String, Int>,
        selection: RuntimeInputSelection?,
    ): ResolvedWorkerInputs {
        val ports = schema.effectiveInputPorts()
        // A schema with no input ports resolves to EMPTY without reading the workflow.
        if (ports.isEmpty()) return ResolvedWorkerInputs.EMPTY
        val resolved = ports.mapNotNull { port ->
            val bindings = workflow.inputBindings.filter { it.workerId == instance.id && it.inputPortId == port.id }
            val upstream = workflow.effectiveConnections().filter { it.toWorkerId == instance.id && it.toInputPortId == port.id }
            val portLimit = limits[port.id]
            val artifacts = mutableListOf<ResolvedArtifact>()
            bindings.forEach { bindingRef ->
                val remaining = portLimit?.let { (it - artifacts.size).coerceAtLeast(0) }
                if (remaining != 0) {
                    artifacts += resolveBinding(bindingRef.binding, port, instance.id, workflow, runFolder, userBaseDir, remaining, selection)
                }
            }
            upstream.forEach { connection ->
                val remaining = portLimit?.let { (it - artifacts.size).coerceAtLeast(0) }
                if (remaining != 0) {
                    val ref = OutputPortRef(connection.fromWorkerId, connection.fromOutputPortId)
                    // A null selection or a `true` answer both admit the edge. Only an explicit
                    // `false` drops it.
                    if (selection?.canUseSource(ref, workflow, instance.id, port.id) != false) {
                        artifacts += resolveOutputRefs(ref, port, runFolder, remaining)
                    }
                }
            }
            // Ports that resolved nothing are left out of the map rather than stored with an empty
            // list.
            if (artifacts.isEmpty()) null else port.id to ResolvedInputPort(port.id, artifacts)
        }.toMap()
        return if (resolved.isEmpty()) ResolvedWorkerInputs.EMPTY else ResolvedWorkerInputs(resolved)
    }

    /** Returns the required-input and cardinality issues of [instance]'s resolved inputs. */
    fun validateInputs(
        instance: WorkerInstance,
        workflow: Workflow,
        schema: WorkerPluginSchema,
        userBaseDir: File,
        runFolder: File,
        selection: RuntimeInputSelection? = null,
    ): List<WorkflowInputResolutionIssue> {
        // No limits are passed here, so the cardinality check sees the full resolved count.
        val inputs = resolveInputs(instance, workflow, schema, userBaseDir, runFolder, selection)
        return buildList {
            schema.effectiveInputPorts().forEach { port ->
                val resolved = inputs.artifacts(port.id)
                // Whether a port is required can depend on the instance's parameters, so it is
                // evaluated per instance.
                if (port.isRequired(instance.config.parameters) && resolved.isEmpty()) {
                    add(
                        WorkflowInputResolutionIssue(
                            code = ItemizationIssueCode.MISSING_REQUIRED_INPUT,
                            workerId = instance.id,
                            portId = port.id,
                            message = "Required input '${port.label}' could not be resolved before running '${instance.effectiveDisplayName}'.",
                        ),
                    )
                }
                // The port a per-item worker iterates over takes its artifacts one at a time.
                val iterated = instance.config.itemization.isPerItem && instance.config.itemization.iteratedInputPortId == port.id
                if (resolved.size > 1 && port.cardinality == ArtifactCardinality.SINGLE && !iterated) {
                    add(
                        WorkflowInputResolutionIssue(
                            code = ItemizationIssueCode.CARDINALITY_MISMATCH,
                            workerId = instance.id,
                            portId = port.id,
                            message = "Input '${port.label}' on '${instance.effectiveDisplayName}' expects one artifact but resolved ${resolved.size}.",
                        ),
                    )
                }
            }
        }
    }

    /**
     * Resolves inputs for a worker about to be **run per item** of [iteratedInputPortId]. Exactly
     * one port varies: the iterated port keeps its full set of resolved sources -- the item list
     * for the iteration -- while every other port is broadcast, holding all of its resolved
     * artifacts for every iteration.
     *
     * The iterated port is resolved with an explicit limit of one past the itemization's
     * `maxItems`, so an excess shows up in the item count. That limit is also pushed down into
     * the resolvers: a folder source is listed with a stream that stops once the limit is reached.
     *
     * Item order follows declaration order: bindings in stored order, then connections.
     */
    fun resolveItemizedInputs(
        instance: WorkerInstance,
        workflow: Workflow,
        schema: WorkerPluginSchema,
        userBaseDir: File,
        runFolder: File,
        iteratedInputPortId: String,
        selection: RuntimeInputSelection? = null,
    ): ItemizationResolution {
        val ports = schema.effectiveInputPorts()
        // An unknown iterated port returns immediately with this single issue and no items or
        // broadcast inputs.
        val iteratedPort = ports.firstOrNull { it.id == iteratedInputPortId }
            ?: return ItemizationResolution(
                iteratedInputPortId = iteratedInputPortId,
                issues = listOf(
                    WorkflowInputResolutionIssue(
                        code = ItemizationIssueCode.ITEMIZATION_PORT_UNKNOWN,
                        workerId = instance.id,
                        portId = iteratedInputPortId,
                        message = "'${instance.effectiveDisplayName}' is set to run per item over '$iteratedInputPortId', " +
                            "but it declares no such input port. Declared ports: ${ports.joinToString { it.id }}.",
                    ),
                ),
            )

        // One item past the cap is enough to prove the cap is exceeded. The 10_001 ceiling bounds
        // the work regardless of maxItems.
        val resolved = resolveInputsWithLimits(
            instance = instance,
            workflow = workflow,
            schema = schema,
            userBaseDir = userBaseDir,
            runFolder = runFolder,
            limits = mapOf(iteratedInputPortId to (instance.config.itemization.maxItems + 1).coerceAtMost(10_001)),
            selection = selection,
        )
        // This can hold up to `maxItems + 1` items, capped at 10_001. For example, a `maxItems` of
        // 50 allows 51, so a count above `maxItems` signals the excess.
        val items = resolved.artifacts(iteratedInputPortId)
        val issues = buildList {
            // A declared-but-empty iterated port is a launch error, not a successful run with no
            // items.
            if (iteratedPort.isRequired(instance.config.parameters) && items.isEmpty()) {
                add(
                    WorkflowInputResolutionIssue(
                        code = ItemizationIssueCode.MISSING_REQUIRED_INPUT,
                        workerId = instance.id,
                        portId = iteratedInputPortId,
                        message = "Required input '${iteratedPort.label}' could not be resolved before running '${instance.effectiveDisplayName}'.",
                    ),
                )
            }
            // Any OTHER single-artifact port resolving to more than one artifact would need
            // item-by-item pairing, which is reported as unsupported.
            ports.filter { it.id != iteratedInputPortId }.forEach { port ->
                val resolvedForPort = resolved.artifacts(port.id)
                if (port.isRequired(instance.config.parameters) && resolvedForPort.isEmpty()) {
                    add(
                        WorkflowInputResolutionIssue(
                            code = ItemizationIssueCode.MISSING_REQUIRED_INPUT,
                            workerId = instance.id,
                            portId = port.id,
                            message = "Required input '${port.label}' could not be resolved before running '${instance.effectiveDisplayName}'.",
                        ),
                    )
                }
                // For broadcast ports, too many artifacts is reported as unsupported pairing
                // rather than as a cardinality mismatch.
                if (resolvedForPort.size > 1 && port.cardinality == ArtifactCardinality.SINGLE) {
                    add(
                        WorkflowInputResolutionIssue(
                            code = ItemizationIssueCode.ITEMIZATION_PAIRING_UNSUPPORTED,
                            workerId = instance.id,
                            portId = port.id,
                            message = "'${instance.effectiveDisplayName}' iterates over '${iteratedPort.label}', " +
                                "but '${port.label}' also resolved ${resolvedForPort.size} artifacts and accepts one. " +
                                "Pairing two collections item-by-item is not supported yet — iterate over that port instead, " +
                                "or reduce it to a single artifact.",
                        ),
                    )
                }
            }
        }
        // The iterated port is removed from the broadcast set, and `withArtifact` adds it back
        // with a single item per child.
        val broadcast = ResolvedWorkerInputs(resolved.ports.filterKeys { it != iteratedInputPortId })
        return ItemizationResolution(
            iteratedInputPortId = iteratedInputPortId,
            items = items,
            broadcastInputs = broadcast,
            issues = issues,
        )
    }

    /**
     * The resolved-input map an itemized child runs with: the worker's broadcast artifacts plus
     * [artifact] on the iterated port; broadcast ports keep their full artifact sets.
     */
    fun withArtifact(resolution: ItemizationResolution, artifact: ResolvedArtifact): ResolvedWorkerInputs =
        ResolvedWorkerInputs(
            ports = resolution.broadcastInputs.ports +
                (
                    resolution.iteratedInputPortId to ResolvedInputPort(
                        portId = resolution.iteratedInputPortId,
                        artifacts = listOf(artifact),
                    )
                    ),
        )

    /**
     * Per-item required/cardinality validation against the child's resolved inputs: an item
     * whose required port matched nothing is reported, and a single-artifact port holding more
     * than one artifact is reported as a cardinality mismatch.
     */
    fun validateResolvedInputs(
        instance: WorkerInstance,
        schema: WorkerPluginSchema,
        inputs: ResolvedWorkerInputs,
    ): List<WorkflowInputResolutionIssue> = buildList {
        schema.effectiveInputPorts().forEach { port ->
            val resolved = inputs.artifacts(port.id)
            if (port.isRequired(instance.config.parameters) && resolved.isEmpty()) {
                add(
                    WorkflowInputResolutionIssue(
                        code = ItemizationIssueCode.MISSING_REQUIRED_INPUT,
                        workerId = instance.id,
                        portId = port.id,
                        message = "Required input '${port.label}' is empty for this item.",
                    ),
                )
            }
            // Per item, the iterated port holds exactly one artifact, so this can fire only for a
            // broadcast port.
            if (resolved.size > 1 && port.cardinality == ArtifactCardinality.SINGLE) {
                add(
                    WorkflowInputResolutionIssue(
                        code = ItemizationIssueCode.CARDINALITY_MISMATCH,
                        workerId = instance.id,
                        portId = port.id,
                        message = "Input '${port.label}' expects one artifact but this item resolved ${resolved.size}.",
                    ),
                )
            }
        }
    }

    private fun resolveBinding(
        binding: InputBinding,
        port: WorkerInputPort,
        workerId: String,
        workflow: Workflow,
        runFolder: File,
        userBaseDir: File,
        limit: Int?,
        selection: RuntimeInputSelection?,
    ): List<ResolvedArtifact> = when (binding) {
        is InputBinding.UserFiles -> if (port.kind != ArtifactKind.FILE) {
            emptyList()
        } else {
            // The limit is taken after the source and existence filters, so it counts only
            // accepted files. Because this is a sequence, paths past the limit are never resolved
            // or probed.
            binding.paths.asSequence()
                .map { resolvePathFor(userBaseDir, it) }
                .filter { allowsSourceOrFixture(port, InputSourceKind.USER_FILE, it) }
                .filter { it.exists() && it.isFile && with(ArtifactFormatResolver) { it.acceptsFile(port.acceptedFormats) } }
                .let { paths -> limit?.let { paths.take(it) } ?: paths }
                .map { toResolvedArtifact(it, ArtifactKind.FILE, ArtifactSource.UserPath(it.absolutePath)) }
                .toList()
        }
        is InputBinding.UserFolders -> {
            val out = mutableListOf<ResolvedArtifact>()
            binding.paths.forEach { raw ->
                val remaining = limit?.let { (it - out.size).coerceAtLeast(0) }
                if (remaining != 0) {
                    val folder = resolvePathFor(userBaseDir, raw)
                    if (allowsSourceOrFixture(port, InputSourceKind.USER_FOLDER, folder) &&
                        folder.exists() &&
                        folder.isDirectory
                    ) {
                        // A FOLDER port receives the folder itself as one artifact. A FILE port
                        // receives the folder's direct matching files, and subfolders are not
                        // descended into.
                        out += toArtifacts(folder, port, ArtifactSource.UserPath(folder.absolutePath), remaining)
                    }
                }
            }
            out
        }
        is InputBinding.WorkerOutputs -> if (!allowsSource(port, InputSourceKind.WORKER_OUTPUT)) {
            emptyList()
        } else {
            val out = mutableListOf<ResolvedArtifact>()
            binding.refs.forEach { ref ->
                if (selection?.canUseSource(ref, workflow, workerId, port.id) != false) {
                    val remaining = limit?.let { (it - out.size).coerceAtLeast(0) }
                    if (remaining != 0) {
                        out += resolveOutputRefs(ref, port, runFolder, remaining)
                    }
                }
            }
            out
        }
        is InputBinding.PinnedArtifacts -> if (!allowsSource(port, InputSourceKind.PINNED_ARTIFACT)) {
            emptyList()
        } else {
            val out = mutableListOf<ResolvedArtifact>()
            // All pinned refs are looked up in one call, and the limit is applied only to what the
            // lookup returns.
            pinnedArtifactLookup(binding.refs).forEach { artifact ->
                val remaining = limit?.let { (it - out.size).coerceAtLeast(0) }
                if (remaining != 0) {
                    out += resolvePinnedArtifact(artifact, port, remaining)
                }
            }
            out
        }
        is InputBinding.Mixed -> {
            val out = mutableListOf<ResolvedArtifact>()
            // The kinds are resolved in this fixed order: files, folders, worker outputs, then
            // pinned artifacts. Under a limit, earlier kinds win the budget regardless of how the
            // user ordered them.
            listOf(
                InputBinding.UserFiles(binding.userFiles),
                InputBinding.UserFolders(binding.userFolders),
                InputBinding.WorkerOutputs(binding.workerOutputs),
                InputBinding.PinnedArtifacts(binding.pinnedArtifacts),
            ).forEach { inner ->
                val remaining = limit?.let { (it - out.size).coerceAtLeast(0) }
                if (remaining != 0) {
                    out += resolveBinding(inner, port, workerId, workflow, runFolder, userBaseDir, remaining, selection)
                }
            }
            out
        }
    }

    private fun resolveOutputRefs(
        ref: OutputPortRef,
        port: WorkerInputPort,
        runFolder: File,
        limit: Int?,
    ): List<ResolvedArtifact> {
        // An artifact must match the port's kind and still exist on disk. Folders skip the format
        // check, and the limit is applied after all filters.
        val artifacts = artifactResolver.readArtifacts(runFolder, ref)
            .filter { it.kind == port.kind }
            .filter { it.asFile().exists() }
            .filter { port.kind == ArtifactKind.FOLDER || with(ArtifactFormatResolver) { it.asFile().acceptsFile(port.acceptedFormats) } }
        return limit?.let { artifacts.take(it) } ?: artifacts
    }

    private fun resolvePinnedArtifact(
        artifact: PinnedArtifact,
        port: WorkerInputPort,
        limit: Int?,
    ): List<ResolvedArtifact> {
        val resolved = artifactResolver.toResolvedArtifact(artifact)
        val file = resolved.asFile()
        if (!file.exists()) return emptyList()
        return when {
            // A pinned folder offered to a FILE port expands into its matching files, and each
            // file keeps the folder's pinned source.
            resolved.kind == ArtifactKind.FOLDER && port.kind == ArtifactKind.FILE -> listCandidateFiles(file, port, limit)
                .map { toResolvedArtifact(it, ArtifactKind.FILE, resolved.source) }
            // A folder-to-folder match skips the format check, which applies only to files.
            resolved.kind == port.kind && port.kind == ArtifactKind.FOLDER -> listOf(resolved)
            // A pinned file offered to a FOLDER port falls through to the empty result.
            resolved.kind == port.kind && with(ArtifactFormatResolver) { file.acceptsFile(port.acceptedFormats) } -> listOf(resolved)
            else -> emptyList()
        }
    }

    private fun allowsSource(port: WorkerInputPort, kind: InputSourceKind): Boolean = kind in port.allowedSources

    /**
     * Source-whitelist check extended by the [RunMode.TEST_FIXTURE] carve-out: a direct path is
     * also allowed when it resolves inside the fixture root. Every direct-path admission in this
     * resolver funnels through here, so the two modes differ in exactly one predicate.
     */
    private fun allowsSourceOrFixture(port: WorkerInputPort, kind: InputSourceKind, resolved: File): Boolean =
        allowsSource(port, kind) || (mode == RunMode.TEST_FIXTURE && isInsideFixtureRoot(resolved))

    private fun isInsideFixtureRoot(resolved: File): Boolean {
        // Without a root, or if the root itself failed to canonicalise, the carve-out admits
        // nothing.
        val root = canonicalFixtureRoot ?: return false
        // A path that cannot be canonicalised is treated as outside the root, so the fixture
        // carve-out never admits it.
        val canonical = runCatching { resolved.canonicalFile }.getOrNull() ?: return false
        // Both sides are canonical, so `..` segments and symlinks are resolved before the check.
        // `Path.startsWith` compares whole name elements, so a root of `/fix` does not admit
        // `/fixture/a`.
        return canonical.toPath().startsWith(root.toPath())
    }

    private fun toArtifacts(
        folder: File,
        port: WorkerInputPort,
        source: ArtifactSource,
        limit: Int?,
    ): List<ResolvedArtifact> = when (port.kind) {
        ArtifactKind.FOLDER -> listOf(toResolvedArtifact(folder, ArtifactKind.FOLDER, source))
        ArtifactKind.FILE -> listCandidateFiles(folder, port, limit)
            .map { toResolvedArtifact(it, ArtifactKind.FILE, source) }
    }

    private fun listCandidateFiles(
        folder: File,
        port: WorkerInputPort,
        limit: Int?,
    ): List<File> {
        // This guard is required, not just a shortcut. With a limit of zero, the streaming loop
        // below would add one file before its size check and return one artifact where none was
        // allowed.
        if (limit != null && limit <= 0) return emptyList()
        // Any I/O failure while listing, such as an unreadable folder or a stream error, yields no
        // files rather than failing the whole resolution.
        return runCatching {
            // Without a limit, every matching file is listed and sorted by name, so the order does
            // not depend on the file system.
            if (limit == null) {
                folder.listFiles()
                    ?.asSequence()
                    ?.filter { it.isFile }
                    ?.filter { with(ArtifactFormatResolver) { it.acceptsFile(port.acceptedFormats) } }
                    ?.sortedWith(compareBy(File::getName))
                    ?.toList()
                    .orEmpty()
            } else {
                // Stream+limit: enumeration stops once `limit` matches are collected, and only
                // that selection is sorted afterwards.
                val selected = ArrayList<File>(limit)
                // `use` closes the directory stream even when the loop breaks early at the limit.
                Files.newDirectoryStream(folder.toPath()).use { entries ->
                    for (entry in entries) {
                        val file = entry.toFile()
                        if (!file.isFile) continue
                        if (!with(ArtifactFormatResolver) { file.acceptsFile(port.acceptedFormats) }) continue
                        selected += file
                        if (selected.size >= limit) break
                    }
                }
                // Under a limit, the files kept are the first `limit` matches in directory-stream
                // order, and only they are then sorted by name. They need not be the
                // alphabetically first matches in the folder, unlike the unlimited branch.
                selected.sortedWith(compareBy(File::getName))
            }
        }.getOrDefault(emptyList())
    }

    // The path is always an absolute path, even when the input was given relative to
    // `userBaseDir`.
    private fun toResolvedArtifact(
        file: File,
        kind: ArtifactKind,
        source: ArtifactSource,
    ): ResolvedArtifact = ResolvedArtifact(
        path = file.absolutePath,
        kind = kind,
        source = source,
    )

    private fun resolvePathFor(userBaseDir: File, raw: String): File {
        val f = File(raw)
        // Absolute paths ignore `userBaseDir`, and only relative paths are anchored to it.
        return if (f.isAbsolute) f else userBaseDir.resolve(raw)
    }
}
