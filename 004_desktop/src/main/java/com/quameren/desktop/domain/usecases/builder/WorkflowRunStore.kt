/*
 * Persists and reads workflow run records kept as JSON in each run folder's .ipek directory: a
 * full run manifest and a smaller cached run summary. createRun builds the manifest from a
 * workflow and the worker type registry and writes it at once through WorkflowRunManifestStore.
 * readManifest is the guarded reader that openRun, recovery, route decision lookup and summary
 * rebuilding all go through. Summaries are taken from run-summary.json when it is at least as new
 * as the manifest, and otherwise rebuilt from the manifest and written back.
 * recoverInterruptedRuns rewrites manifests of runs left unfinished, and all methods encode and
 * decode with the one Json instance given to the constructor.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.logging.PersistedUiLogStore
import com.quameren.desktop.domain.logging.UiLogEntry
import com.quameren.desktop.domain.models.builder.ControlRunState
import com.quameren.desktop.domain.models.builder.ControlRunStatus
import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.desktop.domain.models.builder.WorkerPortSchemaSnapshot
import com.quameren.desktop.domain.models.builder.WorkerRunState
import com.quameren.desktop.domain.models.builder.WorkerRunStatus
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.models.builder.WorkflowControlKind
import com.quameren.desktop.domain.models.builder.WorkflowRunManifest
import com.quameren.desktop.domain.models.builder.WorkflowRunStatus
import com.quameren.desktop.domain.usecases.builder.controlflow.RouteDecisionRecord
import java.io.File
import java.nio.file.Files
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The default Json pretty-prints, ignores unknown keys and encodes default values; passing another
 * instance changes how every manifest and summary this store writes and reads is handled.
 */
class WorkflowRunStore(
    private val json: Json = Json { configureJson(this) }
) {
    // The run id is taken from runDir's name, and the returned store has already persisted the
    // manifest once, so a manifest exists on disk before the caller can start work.
    internal fun createRun(
        workflow: Workflow,
        runDir: File,
        registry: WorkerTypeRegistry,
        source: String = "builder",
        sourceLabel: String? = null,
        metadata: WorkflowRunMetadata? = null,
        controlFlowPlanDigest: String? = null
    ): WorkflowRunManifestStore {
        val now = System.currentTimeMillis()
        // Workflows with no controls are written as schema 1 and any with controls as schema 2,
        // both of which readManifest accepts; when metadata is null every field copied from it
        // stays null.
        val manifest = WorkflowRunManifest(
            schemaVersion = if (workflow.controls.isEmpty()) 1 else 2,
            runId = runDir.name,
            workflowId = workflow.id,
            workflowName = workflow.name,
            createdAt = now,
            runPath = runDir.absolutePath,
            startedBy = source,
            startedByClient = sourceLabel,
            updatedAt = now,
            workflowSnapshot = redactWorkflowSecrets(workflow, registry),
            portSchemaSnapshots = workflow.workers.map { worker ->
                val settledType = registry.find(worker.workerTypeId)?.schema
                // A worker whose type the registry cannot find still gets a snapshot, with empty
                // input and output port lists rather than a failure.
                WorkerPortSchemaSnapshot(
                    workerId = worker.id,
                    workerTypeId = worker.workerTypeId,
                    workerPluginId = worker.workerPluginId,
                    workerVersion = worker.workerVersion,
                    schemaHash = worker.schemaHash,
                    inputPorts = settledType?.effectiveInputPorts().orEmpty(),
                    outputPorts = settledType?.effectiveOutputPorts().orEmpty()
                )
            },
            connections = workflow.effectiveConnections(),
            inputBindings = workflow.inputBindings,
            runStart = workflow.runStart,
            workerStates = workflow.workers.map { worker ->
                WorkerRunState(workerId = worker.id)
            },
            controlStates = workflow.controls.map { control ->
                ControlRunState(
                    controlId = control.id,
                    kind = when (control) {
                        is WorkflowControl.Route -> WorkflowControlKind.ROUTE
                        is WorkflowControl.Join -> WorkflowControlKind.JOIN
                    }
                )
            },
            runRequestId = metadata?.runRequestId,
            source = metadata?.source,
            scheduleId = metadata?.scheduleId,
            occurrenceId = metadata?.occurrenceId,
            plannedAt = metadata?.plannedAt,
            triggerContextJson = metadata?.triggerContextJson,
            workflowRevision = metadata?.workflowRevision,
            runSpecHash = metadata?.runSpecHash,
            timezoneId = metadata?.timezoneId,
            timezoneRulesVersion = metadata?.timezoneRulesVersion,
            projectId = metadata?.projectId,
            controlFlowPlanDigest = controlFlowPlanDigest,
        )
        // persistNow runs before the store is returned, so any later reader already finds a
        // manifest in .ipek.
        return WorkflowRunManifestStore(runDir, json, manifest).also { it.persistNow() }
    }

    fun readManifest(runDir: File): Result<WorkflowRunManifest> = runCatching {
        // Each folder in the chain is rejected when it is a symbolic link, so a link cannot
        // redirect reading to another place.
        require(runDir.isDirectory && !Files.isSymbolicLink(runDir.toPath())) {
            "Run folder is missing or is a symbolic link."
        }
        val metadataDir = File(runDir, ".ipek")
        require(metadataDir.isDirectory && !Files.isSymbolicLink(metadataDir.toPath())) {
            "Run metadata folder is missing or is a symbolic link."
        }
        val manifestFile = File(metadataDir, "run-manifest.json")
        val rootPath = runDir.canonicalFile.toPath()
        val manifestPath = manifestFile.canonicalFile.toPath()
        // The manifest's canonical path must lie under the run folder's canonical path and differ
        // from it, which also catches a run-manifest.json that is itself a link.
        require(manifestPath.startsWith(rootPath) && manifestPath != rootPath && manifestFile.isFile &&
            !Files.isSymbolicLink(manifestFile.toPath())
        ) { "Run manifest is missing or outside the run folder." }
        // The 64 MiB cap is checked before reading, so an oversized file fails with a message
        // instead of being loaded into memory.
        require(manifestFile.length() <= MAX_MANIFEST_BYTES) { "Run manifest exceeds the history size limit." }
        val manifestText = manifestFile.readText()
        // The schema version is peeked from the raw JSON tree first; a missing or non-integer
        // value counts as 1, so manifests without the field still load, while a value such as 3 is
        // refused before full decoding.
        val schemaVersion = json.parseToJsonElement(manifestText).jsonObject["schemaVersion"]
            ?.jsonPrimitive?.intOrNull ?: 1
        require(schemaVersion in SUPPORTED_SCHEMA_VERSIONS) {
            "Unsupported run manifest schema version $schemaVersion."
        }
        json.decodeFromString<WorkflowRunManifest>(manifestText)
    }

    // Wraps an existing manifest in a store without writing anything; a failed read is passed
    // through unchanged.
    internal fun openRun(runDir: File): Result<WorkflowRunManifestStore> = readManifest(runDir).map { manifest ->
        WorkflowRunManifestStore(runDir, json, manifest)
    }

    /**
     * Marks runs that were left created or running as interrupted, skipping runs whose request is
     * still pending or whose folder is still in use.
     */
    fun recoverInterruptedRuns(
        workflowDir: File,
        pendingRunRequestIds: Set<String> = emptySet(),
        activeRunDirectories: Set<String> = emptySet(),
        now: Long = System.currentTimeMillis()
    ): List<WorkflowRunManifest> {
        // Run folders are expected as workflows/<workflow>/run_* under workflowDir; if the
        // workflows folder is absent or cannot be canonicalised nothing is recovered.
        val workflowsDir = File(workflowDir, "workflows")
        if (!workflowsDir.isDirectory) return emptyList()
        val canonicalWorkflowsDir = runCatching { workflowsDir.canonicalFile }.getOrNull()
            ?: return emptyList()
        // Active paths are canonicalised so they compare equal to each run folder's canonical path
        // even when given with relative segments; paths that fail to resolve are dropped.
        val activePaths = activeRunDirectories.mapNotNullTo(mutableSetOf()) { path ->
            runCatching { File(path).canonicalPath }.getOrNull()
        }
        val recovered = mutableListOf<WorkflowRunManifest>()
        workflowsDir.listFiles().orEmpty()
            .asSequence()
            .filter {
                // Workflow folders that are links, or whose canonical parent is not the workflows
                // folder, are skipped, and any I/O error while checking counts as not matching.
                runCatching {
                    it.isDirectory && !Files.isSymbolicLink(it.toPath()) &&
                        it.canonicalFile.parentFile == canonicalWorkflowsDir
                }.getOrDefault(false)
            }
            .flatMap { it.listFiles().orEmpty().asSequence() }
            .filter { runDir ->
                runCatching {
                    // A run folder must start with run_, be neither a link itself nor hold a
                    // linked .ipek folder, and resolve to exactly two levels below the workflows
                    // folder.
                    runDir.isDirectory && runDir.name.startsWith("run_") &&
                        !Files.isSymbolicLink(runDir.toPath()) &&
                        !Files.isSymbolicLink(File(runDir, ".ipek").toPath()) &&
                        runDir.canonicalFile.parentFile?.parentFile == canonicalWorkflowsDir
                }.getOrDefault(false)
            }
            .forEach { runDir ->
                val manifest = readManifest(runDir).getOrNull() ?: return@forEach
                // Unreadable manifests were skipped silently on the line above; only runs still
                // CREATED or RUNNING are rewritten, so finished, failed or already interrupted
                // runs keep their state.
                if (manifest.status !in setOf(WorkflowRunStatus.CREATED, WorkflowRunStatus.RUNNING)) return@forEach
                // A run whose request id is still pending is left alone, as is, on the next line,
                // a folder listed as in use.
                if (manifest.runRequestId?.let(pendingRunRequestIds::contains) == true) return@forEach
                if (runCatching { runDir.canonicalPath }.getOrNull()?.let(activePaths::contains) == true) return@forEach
                val message = "Run interrupted when Ipek stopped. Start a new run to continue."
                // Workers still PENDING or RUNNING become CANCELLED, and controls still PENDING,
                // EVALUATING or WAITING become CANCELLED with reason RUN_INTERRUPTED; an error,
                // reason or detail already recorded is kept instead of the interruption message.
                val recoveredManifest = manifest.copy(
                    status = WorkflowRunStatus.INTERRUPTED,
                    updatedAt = now,
                    completedAt = now,
                    error = message,
                    workerStates = manifest.workerStates.map { state ->
                        if (state.status in setOf(WorkerRunStatus.PENDING, WorkerRunStatus.RUNNING)) {
                            state.copy(
                                status = WorkerRunStatus.CANCELLED,
                                completedAt = now,
                                error = state.error ?: message
                            )
                        } else {
                            state
                        }
                    },
                    controlStates = manifest.controlStates.map { state ->
                        if (state.status in setOf(
                                ControlRunStatus.PENDING,
                                ControlRunStatus.EVALUATING,
                                ControlRunStatus.WAITING
                            )
                        ) {
                            state.copy(
                                status = ControlRunStatus.CANCELLED,
                                completedAt = now,
                                reasonCode = state.reasonCode ?: "RUN_INTERRUPTED",
                                safeDetail = state.safeDetail ?: message
                            )
                        } else {
                            state
                        }
                    }
                )
                // The manifest is written before the summary, so the summary's modification time
                // is not older than the manifest's and loadOrBuildSummary accepts it as current.
                AtomicFileWriter.writeTextAtomically(
                    File(File(runDir, ".ipek"), "run-manifest.json"),
                    json.encodeToString(WorkflowRunManifest.serializer(), recoveredManifest)
                )
                runDir.saveRunSummary(json, recoveredManifest.toRunSummary())
                recovered += recoveredManifest
            }
        return recovered
    }

    fun readRouteDecision(runDir: File, routeId: String): Result<RouteDecisionRecord> = runCatching {
        // singleOrNull fails both when the route has no decision and when the manifest lists more
        // than one for it, and both cases give the same error.
        val summary = readManifest(runDir).getOrThrow().routeDecisions.singleOrNull { it.routeId == routeId }
            ?: error("Run has no decision for Route '$routeId'.")
        // decisionRecordPath comes from the manifest and is resolved against the run folder, then
        // canonicalised and required to stay inside it, so a relative path with .. segments or a
        // link cannot point outside.
        val decisionFile = File(runDir, summary.decisionRecordPath)
        val rootPath = runDir.canonicalFile.toPath()
        val decisionPath = decisionFile.canonicalFile
        require(decisionPath.toPath().startsWith(rootPath) && decisionPath != runDir.canonicalFile) { "Route decision path is outside the run folder." }
        require(decisionPath.isFile && decisionPath.length() <= MAX_ROUTE_DECISION_BYTES) { "Route decision is missing or exceeds the history size limit." }
        val decision = json.decodeFromString<RouteDecisionRecord>(decisionPath.readText())
        require(decision.schemaVersion == 1) { "Unsupported Route decision schema ${decision.schemaVersion}." }
        // The decision file must agree with its manifest summary on route, selected path, route
        // revision, evaluator version and source fingerprint; any mismatch fails the read instead
        // of returning a record that differs from the history.
        require(
            decision.routeId == summary.routeId &&
                decision.selectedPathId == summary.selectedPathId &&
                decision.routeRevision == summary.routeRevision &&
                decision.evaluatorVersion == summary.evaluatorVersion &&
                decision.source.fingerprint == summary.sourceFingerprint
        ) { "Route decision does not match its manifest summary." }
        decision
    }

    // Log reading is delegated entirely to PersistedUiLogStore.
    fun readLogs(runDir: File): List<UiLogEntry> = PersistedUiLogStore.readEntries(runDir)

    /**
     * Builds a bounded page of summaries for the newest run folders. Folders whose metadata cannot
     * be read are reported by name with a reason instead of being turned into run rows.
     */
    fun summarizePinnedRuns(
        workflowDir: File,
        pinnedArtifacts: List<PinnedArtifact>,
        maxSummaries: Int
    ): WorkflowRunHistoryPage {
        // Folders come sorted oldest first, so takeLast keeps the newest, and a maxSummaries of 0
        // or less still shows one run. With run_1 to run_5 and maxSummaries 3, run_3 to run_5 are
        // shown, totalRunCount is 5 and hasOlderRuns is true.
        val folders = listRunFolders(workflowDir)
        val visible = folders.takeLast(maxSummaries.coerceAtLeast(1))
        val pinsByRun = pinnedArtifacts.groupBy(PinnedArtifact::runId)
        val summaries = mutableListOf<WorkflowRunSummary>()
        val storage = mutableListOf<WorkflowRunStorageInfo>()
        // Insertion-ordered, so unreadable runs are reported in the same oldest-to-newest order as
        // the folders.
        val failures = linkedMapOf<String, String>()
        // A pin counts for a run only if its runId matches the folder name and it either came from
        // the same workflow or its path resolves inside the run folder; any such pin marks the run
        // as retention-protected. An unknown size is reported as 0 with sizeBytesKnown false.
        visible.forEach { folder ->
            loadOrBuildSummary(folder).fold(
                onSuccess = { summary ->
                    val pinned = pinsByRun[folder.name].orEmpty()
                        .filter { it.sourceWorkflowId == summary.workflowId || isPathInside(it.path, folder) }
                    summaries += summary
                    storage += WorkflowRunStorageInfo(
                        runId = summary.runId,
                        runPath = summary.runPath,
                        hasManifest = true,
                        sizeBytes = summary.sizeBytes ?: 0L,
                        sizeBytesKnown = summary.sizeBytes != null,
                        retentionProtected = pinned.isNotEmpty(),
                        pinnedArtifactCount = pinned.size
                    )
                },
                onFailure = { failures[folder.name] = it.message ?: "Run manifest is unreadable." }
            )
        }
        return WorkflowRunHistoryPage(
            summaries = summaries,
            storageInfos = storage,
            unreadableRuns = failures,
            totalRunCount = folders.size,
            hasOlderRuns = folders.size > visible.size
        )
    }

    // Duplicate ids are loaded once, and an id that fails validation or loading is dropped without
    // an error, so the list can be shorter than runIds.
    fun loadRunSummaries(workflowDir: File, runIds: Collection<String>): List<WorkflowRunSummary> =
        runIds.asSequence().distinct().mapNotNull { runId ->
            runCatching {
                // The pattern allows only run_ followed by a letter or digit and then letters,
                // digits, dots, underscores and hyphens, so no separator can appear; the parent
                // check also requires the folder to sit directly in workflowDir.
                require(RUN_ID_PATTERN.matches(runId)) { "Invalid run id." }
                val runDir = File(workflowDir, runId)
                require(runDir.parentFile?.canonicalFile == workflowDir.canonicalFile) { "Run is outside the workflow folder." }
                val summary = loadOrBuildSummary(runDir).getOrThrow()
                // Finished runs without a known size get it computed once and cached in the summary.
                if (summary.sizeBytes == null && summary.status.isTerminal()) {
                    // The size counts every file under the run folder, including its .ipek
                    // metadata; runs not in a terminal status keep a null size here.
                    summary.copy(sizeBytes = calculateRunSize(runDir)).also {
                        runDir.saveRunSummary(json, it)
                    }
                } else {
                    summary
                }
            }.getOrNull()
        }.toList()

    /**
     * Loads the manifest of a single run folder, identified by a validated run id.
     */
    fun readRunManifestById(workflowDir: File, runId: String): Result<WorkflowRunManifest> = runCatching {
        // Applies the same run id checks as loadRunSummaries, but reports failures through the
        // Result instead of dropping them.
        require(RUN_ID_PATTERN.matches(runId)) { "Invalid run id." }
        val runDir = File(workflowDir, runId)
        require(runDir.parentFile?.canonicalFile == workflowDir.canonicalFile) { "Run is outside the workflow folder." }
        readManifest(runDir).getOrThrow()
    }

    fun readRunSummary(workflowDir: File, runId: String): Result<WorkflowRunSummary> = runCatching {
        // Same checks again; the result is the cached summary when current, otherwise one rebuilt
        // from the manifest, which also rewrites run-summary.json.
        require(RUN_ID_PATTERN.matches(runId)) { "Invalid run id." }
        val runDir = File(workflowDir, runId)
        require(runDir.parentFile?.canonicalFile == workflowDir.canonicalFile) { "Run is outside the workflow folder." }
        loadOrBuildSummary(runDir).getOrThrow()
    }

    // A missing or unlistable workflowDir gives an empty list. Folders sort by the integer after
    // run_, so run_9 comes before run_10, and names whose suffix is not an integer, such as run_a,
    // sort after all numbered runs, by name.
    private fun listRunFolders(workflowDir: File): List<File> =
        workflowDir.listFiles()
            ?.asSequence()
            ?.filter { folder ->
                folder.isDirectory &&
                    folder.name.startsWith("run_")
            }
            ?.sortedWith(
                compareBy<File> { it.name.removePrefix("run_").toIntOrNull() ?: Int.MAX_VALUE }
                    .thenBy { it.name }
            )
            ?.toList()
            ?: emptyList()

    // The cached summary is used only when it is a regular, non-linked file of at most 256 KiB,
    // not older than the manifest (or the manifest is absent), with schemaVersion 1 and this
    // folder's name as runId; any failed check falls back to the manifest.
    private fun loadOrBuildSummary(runDir: File): Result<WorkflowRunSummary> = runCatching {
        val summaryFile = File(File(runDir, ".ipek"), "run-summary.json")
        val manifestFile = File(File(runDir, ".ipek"), "run-manifest.json")
        val cached = runCatching {
            require(summaryFile.isFile && !Files.isSymbolicLink(summaryFile.toPath()))
            require(summaryFile.length() <= MAX_SUMMARY_BYTES)
            require(!manifestFile.isFile || summaryFile.lastModified() >= manifestFile.lastModified())
            json.decodeFromString<WorkflowRunSummary>(summaryFile.readText())
                .also { require(it.schemaVersion == 1 && it.runId == runDir.name) }
        }.getOrNull()
        // runPath is always replaced with the folder's current absolute path, whatever the stored
        // summary holds.
        val summary = if (cached != null) {
            cached.copy(runPath = runDir.absolutePath)
        } else {
            // A rebuilt summary is saved right away, so the next call can read the cache instead
            // of decoding the manifest.
            readManifest(runDir).getOrThrow().toRunSummary().copy(runPath = runDir.absolutePath).also {
                runDir.saveRunSummary(json, it)
            }
        }
        summary
    }

    private fun calculateRunSize(file: File): Long {
        // A missing path counts as 0 bytes and a plain file as its own length; a directory sums
        // the lengths of all files beneath it.
        if (!file.exists()) return 0
        if (file.isFile) return file.length()
        return file.walkTopDown()
            .filter { it.isFile }
            .sumOf { it.length() }
    }

    // Path.startsWith compares whole name components, so run_1x is not counted inside run_1; any
    // resolution error gives false.
    private fun isPathInside(path: String, root: File): Boolean = runCatching {
        File(path).canonicalFile.toPath().startsWith(root.canonicalFile.toPath())
    }.getOrDefault(false)

    private companion object {
        // Size caps checked before reading: 64 MiB for manifests, 256 KiB for cached summaries and
        // 2 MiB for route decision files.
        private const val MAX_MANIFEST_BYTES = 64L * 1024L * 1024L
        private const val MAX_SUMMARY_BYTES = 256L * 1024L
        private const val MAX_ROUTE_DECISION_BYTES = 2L * 1024L * 1024L
        private val RUN_ID_PATTERN = Regex("run_[a-zA-Z0-9][a-zA-Z0-9._-]*")
        // Versions 1 and 2 are the two values createRun writes.
        private val SUPPORTED_SCHEMA_VERSIONS = setOf(1, 2)

        private fun configureJson(builder: JsonBuilder) {
            // ignoreUnknownKeys lets files carrying extra fields still decode, and encodeDefaults
            // writes every field, including those left at their default.
            builder.prettyPrint = true
            builder.ignoreUnknownKeys = true
            builder.encodeDefaults = true
        }
    }
}
