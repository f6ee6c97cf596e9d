/*
 * Turns the Workflow Manager's current UI state into a list of text context blocks for an AI
 * request, choosing which blocks to build from the request's requested kinds. buildBlocks reads
 * one snapshot of the screen state. It then hands that snapshot to the private describe and format
 * helpers, and each helper renders plain text for one block. Free text from workflows, logs,
 * errors, paths and build status goes through the shared redactor before it is added. Long
 * collections such as logs, issues, runs, pins and the file tree are cut to fixed caps, with a
 * note saying how many items were left out. The instance keeps no mutable state between calls, so
 * each call recomputes everything from the view models and the registry.
 */
package com.quameren.desktop.redaction

import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.logging.PersistedUiLogStore
import com.quameren.desktop.domain.logging.UiLogEntry
import com.quameren.desktop.domain.models.builder.OutputArtifactEntry
import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.desktop.domain.models.builder.WorkerTemplate
import com.quameren.desktop.domain.models.builder.WorkerType
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowRunManifest
import com.quameren.desktop.domain.usecases.builder.PreflightCollector
import com.quameren.desktop.ui.screens.builder.BuilderUiState
import com.quameren.desktop.ui.screens.builder.FileTreeNode
import com.quameren.desktop.ui.screens.builder.WorkflowManagerViewModel
import com.quameren.desktop.ui.screens.builder.components.EditorState
import com.quameren.desktop.ui.screens.workerdesigner.BuildState
import com.quameren.desktop.ui.screens.workerdesigner.GradleStatus
import com.quameren.desktop.ui.screens.workerdesigner.JdkStatus
import com.quameren.desktop.ui.screens.workerdesigner.WorkerDesignerUiState
import com.quameren.desktop.ui.screens.workerdesigner.WorkerDesignerViewModel
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File

/**
 * The defaults are evaluated in order, so the default fileTreeScanner is built with the redactor
 * chosen just above it, and both share one redaction setup. When designerViewModel is left null,
 * the builder_state block reports the Builder source workspace as not available.
 */
class BuilderAiContextProvider(
    private val screenState: WorkflowManagerViewModel,
    private val workerTypeRegistry: WorkerTypeRegistry,
    private val designerViewModel: WorkerDesignerViewModel? = null,
    private val outputLocator: ControlReadiness = ControlReadiness(),
    private val failureDiagnoser: ItemRetryRunner = ItemRetryRunner(),
    private val redactor: Redactor = Redactor(),
    private val fileTreeScanner: ImportResult = ImportResult(redactor),
) : ContextProvider {
    private val logger = KotlinLogging.logger {}
    /**
     * Fixed identifier exposed through the ContextProvider interface.
     */
    override val providerId: String = "builder_context"

    /**
     * Blocks are appended in the order of the if-chain below, not sorted by the numeric last
     * argument (60 to 100). Each check is a membership test, so repeated kinds never duplicate a
     * block, and unknown kinds add nothing. An empty requestedKinds returns an empty list. One
     * kind can add several blocks: for example, "output_locations" alone yields the workflow,
     * output_locations and file_tree blocks, in that order.
     */
    override fun buildBlocks(
        request: CheckpointSummary,
        toolContext: ToolCallContext,
    ): List<ContextBlock> {
        // The state is read once, so every block describes the same snapshot even if summaryState
        // changes while the text is being built.
        val ui = screenState.summaryState.value
        val blocks = mutableListOf<ContextBlock>()
        logger.debug { describeBuildRequest(request, toolContext, ui) }

        // Either "project" or "current_screen" produces this same block. With no open project it
        // becomes a single explanatory line instead of the field list.
        if ("project" in request.requestedKinds || "current_screen" in request.requestedKinds) {
            val project = ui.currentProject
            val text = buildString {
                if (project == null) {
                    appendLine("No project is currently open in Workflow Manager.")
                } else {
                    appendLine("Name: ${project.name}")
                    appendLine("Project path: ${project.folderPath}")
                    appendLine("Workflow tabs: ${ui.workflowTabs.size}")
                    appendLine("Selected workflow id: ${ui.selectedWorkflowId ?: "none"}")
                    appendLine("Current workspace: ${toolContext.workspaceName}")
                }
            }.trim()
            blocks += ContextBlock("project", "Current Project", "project", text, 100)
        }

        if ("builder_state" in request.requestedKinds) {
            // This is null when no designer view model was supplied, and describeWorkflowManager
            // then stops after its Workflow Manager section.
            val builderState = designerViewModel?.uiState?.value
            val text = describeWorkflowManager(ui, builderState, toolContext)
            blocks += ContextBlock(
                "builder_state",
                "Builder And Workflow Manager State",
                "builder_state",
                text,
                96,
            )
        }

        if ("workflow" in request.requestedKinds || "output_locations" in request.requestedKinds) {
            val workflow = ui.selectedWorkflow
            // Unlike most kinds, this block is left out entirely when no workflow is selected,
            // instead of carrying placeholder text.
            if (workflow != null) {
                blocks += ContextBlock(
                    "workflow",
                    "Selected Workflow",
                    "workflow",
                    formatWorkflowSummary(workflow),
                    95,
                )
            }
        }

        if ("output_locations" in request.requestedKinds) {
            val project = ui.currentProject
            val workflow = ui.selectedWorkflow
            // Locating outputs needs both a project root folder and a workflow; if either is
            // missing, a fixed sentence takes the place of the locator result.
            val text = if (project == null || workflow == null) {
                "No open project/workflow is available, so output locations cannot be resolved."
            } else {
                outputLocator.locate(File(project.folderPath), workflow).resolvedPath()
            }
            blocks += ContextBlock("output_locations", "Output Locations", "output_locations", text, 98)
        }

        if ("canvas_validation" in request.requestedKinds) {
            val text = describeCanvasValidation(ui)
            blocks += ContextBlock("canvas_validation", "Canvas Validation", "canvas_validation", text, 99)
        }

        if ("run_history" in request.requestedKinds) {
            val text = describeRunHistory(ui)
            blocks += ContextBlock("run_history", "Run History And Output Manifests", "run_history", text, 94)
        }

        if ("pinned_artifacts" in request.requestedKinds) {
            val text = describePinnedArtifacts(ui)
            blocks += ContextBlock("pinned_artifacts", "Pinned Artifacts", "pinned_artifacts", text, 93)
        }

        if ("worker_states" in request.requestedKinds) {
            val text = if (ui.workerStates.isEmpty()) {
                "No worker state is available for the selected workflow."
            } else {
                // One line per worker state, in the map's value order.
                ui.workerStates.values.joinToString("\n") { formatWorkerState(it) }
            }
            blocks += ContextBlock("worker_states", "Worker States", "worker_states", text, 90)
        }

        if ("logs" in request.requestedKinds) {
            val text = describeLogs(ui)
            // The block id here is "recent_logs", while its kind stays "logs".
            blocks += ContextBlock("recent_logs", "Recent Logs", "logs", text, 85)
        }

        if ("failure_signals" in request.requestedKinds) {
            // The selected workflow may be null here; the diagnoser also receives every worker
            // state and the currently visible log entries.
            val text = failureDiagnoser.diagnose(ui.selectedWorkflow, ui.workerStates.values, ui.logEntries)
            blocks += ContextBlock("failure_signals", "Failure Diagnosis Signals", "failure_signals", text, 97)
        }

        if ("file_tree" in request.requestedKinds || "output_locations" in request.requestedKinds) {
            val fileTree = ui.fileTree
            // describeFileTree returns an empty string only when no tree is loaded, since any
            // loaded tree adds at least a footer line. That empty case is what this fallback text
            // covers.
            val text = describeFileTree(fileTree, ui.currentProject?.folderPath).ifBlank {
                "No file tree has been loaded yet. File contents are not sent to AI in v1."
            }
            blocks += ContextBlock("file_tree", "Project File Tree Summary", "file_tree", text, 80)
        }

        if ("worker_catalog" in request.requestedKinds) {
            // Definitions are separated by a blank line. An empty registry joins to an empty
            // string, which ifBlank turns into the fallback sentence.
            val text = workerTypeRegistry.allTypes()
                .joinToString("\n\n") { formatWorkerDefinition(it) }
                .ifBlank { "No workers are registered yet." }
            blocks += ContextBlock("worker_catalog", "Installed Worker Catalog", "worker_catalog", text, 75)
        }

        if ("templates" in request.requestedKinds) {
            val text = ui.templates
                .joinToString("\n") { formatTemplate(it) }
                .ifBlank { "No worker templates are saved in this project." }
            blocks += ContextBlock("templates", "Worker Templates", "templates", text, 70)
        }

        if ("sdk_rules" in request.requestedKinds) {
            blocks += ContextBlock(
                "sdk_rules",
                "Builder Worker SDK Rules",
                "sdk_rules",
                """
                Builder is the workspace for custom worker source preview, static safety review, build, and install.
                Use shared Nimbra tools for worker source creation/editing, code reads, preview, build, install, workflow patching, and workflow runs. Do not infer source code from this context block; read the source with the worker-source tools when code matters.
                Do not claim a worker was built, installed, added to a workflow, or run unless the corresponding tool result or app state confirms it.
                Generated workers should declare explicit @WorkerInput/@WorkerOutput ports with stable IDs, artifact kind, cardinality, formats, required flags, allowed sources, and relative output paths.
                Worker code should read inputs through ExecutionContext.inputFiles/inputFile/inputFolders/inputFolder(portId), write outputs through outputPath(portId), and avoid broad folder scans when the contract expects exact file handoff.
                Strong @WorkerPlugin, parameter, input-port, and output-port descriptions make future AI diagnosis and canvas validation more useful.
                """.trimIndent(),
                60,
            )
        }

        // Logs only block ids and character counts, not block text.
        logger.info { summarizeBlocks(blocks) }

        return blocks
    }

    private fun formatWorkflowSummary(workflow: Workflow): String = fileTreeScanner.describeWorkflow(workflow)

    /**
     * The Workflow Manager section is always written. The Builder section ends in one of three
     * ways: no designer state, a screen other than BUILDER (build setup only), or the full source
     * and build details.
     */
    private fun describeWorkflowManager(
        ui: BuilderUiState,
        builderState: WorkerDesignerUiState?,
        toolContext: ToolCallContext,
    ): String = buildString {
        appendLine("Workflow Manager:")
        appendLine("- Current project: ${ui.currentProject?.name ?: "none"}")
        appendLine("- Selected workflow: ${ui.selectedWorkflow?.name ?: "none"}")
        appendLine("- Workflow tabs: ${ui.workflowTabs.size}, selectedWorkflowId=${ui.selectedWorkflowId ?: "none"}")
        appendLine(
            "- Execution: state=${ui.executionState}, running=${ui.isLoading}, " +
                "status=${ui.executionStatus?.let(redactor::redact) ?: "none"}, " +
                "error=${ui.tabTitle?.let(redactor::redact) ?: "none"}",
        )
        appendLine(
            "- Logs: ${ui.logsTitle}, visible=${ui.logEntries.size}, " +
                "activeTagFilters=${ui.logSources.ifEmpty { setOf("none") }.joinToString()}",
        )
        // With no selected tab, the total run count reads 0.
        appendLine(
            "- Runs: summaries=${ui.runSummaries.size}, " +
                "total=${ui.selectedTab?.runHistoryTotalCount ?: 0}, " +
                "loadedManifests=${ui.runManifests.size}, " +
                "storageRows=${ui.workflowArtifacts.size}, " +
                "selectedCanvasRun=${ui.tabStatus ?: "live/latest"}, " +
                "selectedLogRun=${ui.historicalRunId ?: "live"}",
        )
        appendLine(
            "- Assets: pinnedArtifacts=${ui.pinnedArtifacts.size}, " +
                "templates=${ui.templates.size}, " +
                "installedWorkers=${workerTypeRegistry.allTypes().size}",
        )
        appendLine()

        appendLine("Builder Source Workspace:")
        if (builderState == null) {
            appendLine("- Not available in this context.")
            // return@buildString only leaves the builder lambda, so the trim after it still runs
            // on what was written so far.
            return@buildString
        }
        // Off the Builder screen only the JDK and Gradle setup are reported; the selection and
        // build fields are skipped.
        if (toolContext != ToolCallContext.BUILDER) {
            appendLine("- Not active on the current screen; selected source/build details are omitted to avoid stale UI context.")
            appendLine(
                "- Build setup: JDK=${formatJdkStatus(builderState.buildSetupState.jdkStatus)}, " +
                    "Gradle=${formatGradleStatus(builderState.buildSetupState.gradleStatus)}",
            )
            appendLine("- Use explicit worker-source tools to read source files, versions, build status, or installed package truth.")
            return@buildString
        }

        val preview = builderState.generatedWorkerPlugin
        // Falls back from the selected plugin id to the previewed plugin's id, then to "none". The
        // name line below uses the same fallback pattern.
        appendLine("- Selected source id: ${builderState.selectedPluginId ?: preview?.workerPluginId ?: "none"}")
        appendLine("- Current source name: ${builderState.currentSession?.displayName ?: preview?.workerPluginName ?: "none"}")
        appendLine(
            "- Previewed artifact: ${
                preview?.let { "${it.workerPluginName} (${it.workerPluginId}) ${it.versionLabel ?: "unversioned"}" } ?: "none"
            }",
        )
        appendLine("- Selected code tab: ${builderState.selectedTab}")
        appendLine("- Build state: ${formatBuildState(builderState.buildState)}")
        appendLine(
            "- Build setup: JDK=${formatJdkStatus(builderState.buildSetupState.jdkStatus)}, " +
                "Gradle=${formatGradleStatus(builderState.buildSetupState.gradleStatus)}",
        )
        appendLine(
            "- Browser: sourcePlugins=${builderState.sidebarState.plugins.size}, " +
                "installedIds=${builderState.sidebarState.installedPluginIds.size}, " +
                "selectedVersions=${builderState.selectedPluginVersions.size}, " +
                "installedWorkerTypes=${builderState.installedWorkerTypeIds.size}",
        )
        appendLine("- Source code and build.gradle contents are intentionally omitted here; use worker-source tools to read them.")
    }.trim()

    /**
     * A fresh PreflightCollector is run on each call. runCatching turns any exception from
     * collecting or formatting into a one-line message, so one failure cannot abort the whole
     * buildBlocks call. projectDir is null when no project is open.
     */
    private fun describeCanvasValidation(ui: BuilderUiState): String {
        val workflow = ui.selectedWorkflow ?: return "No selected workflow is available for canvas validation."
        val projectDir = ui.currentProject?.folderPath?.let(::File)
        // Maps worker id to display name for issue labels; if ids repeat, associate keeps the last
        // one.
        val workerNames = workflow.workers.associate { it.id to it.effectiveDisplayName }
        return runCatching {
            val report = PreflightCollector(workerTypeRegistry).collectPreflightReport(
                workflow = workflow,
                projectDir = projectDir,
                pinnedArtifacts = ui.pinnedArtifacts,
            )
            buildString {
                appendLine("Canvas design preflight:")
                appendLine("- Workflow: ${workflow.name}")
                appendLine("- Valid to run: ${report.isErrorFree}")
                appendLine("- Errors: ${report.errors.size}, warnings: ${report.warnings.size}")
                if (report.issues.isEmpty()) {
                    appendLine("- No validation issues were found.")
                } else {
                    appendLine("- Issues:")
                    // At most 24 issues are listed. For example, 30 issues give 24 lines and then
                    // "... 6 more issue(s) omitted."
                    report.issues.take(24).forEach { issue ->
                        val ownerLabel = issue.workerId?.let { workerId ->
                            workerNames[workerId]?.let { "$it ($workerId)" } ?: workerId
                        } ?: "workflow"
                        // Adds ".portId" after the owner only when the issue names a port.
                        val portLabel = issue.portId?.let { ".$it" }.orEmpty()
                        appendLine(
                            "  - ${issue.severity} ${issue.code}: $ownerLabel$portLabel - ${redactor.redact(issue.message)}",
                        )
                    }
                    if (report.issues.size > 24) {
                        appendLine("  - ... ${report.issues.size - 24} more issue(s) omitted.")
                    }
                }
                appendLine("Validation is metadata-only; no worker code ran and file contents were not read.")
            }.trim()
        }.getOrElse { error ->
            "Canvas validation could not be summarized: ${redactor.redact(error.message ?: error::class.simpleName.orEmpty())}"
        }
    }

    private fun describeRunHistory(ui: BuilderUiState): String = buildString {
        val workflow = ui.selectedWorkflow
        if (workflow == null) {
            appendLine("No selected workflow is available for run history.")
            return@buildString
        }
        val manifests = ui.runManifests
        val summaries = ui.runSummaries
        // Storage rows are indexed by run id; if several rows share a run id, the last one wins.
        val storageByRunId = ui.workflowArtifacts.associateBy { it.runId }
        // The last summary in the list is treated as the latest run.
        val latestSummary = summaries.lastOrNull()
        // tabStatus is used as a run id. When it matches a loaded manifest, that manifest is used
        // for the detail section. Otherwise, including when nothing matches, the manifest of the
        // latest summary is used.
        val selectedCanvasManifest = ui.tabStatus?.let { runId -> manifests.firstOrNull { it.runId == runId } }
        val latestManifest = selectedCanvasManifest ?: latestSummary?.let { summary ->
            manifests.firstOrNull { it.runId == summary.runId }
        }
        appendLine("Run history:")
        appendLine("- Workflow: ${workflow.name}")
        // When no tab is selected, the total falls back to the number of loaded summaries, so it
        // reads "N of N".
        appendLine("- Runs loaded: ${summaries.size} of ${ui.selectedTab?.runHistoryTotalCount ?: summaries.size}")
        appendLine("- Latest run: ${latestSummary?.runId ?: "none"}")
        appendLine("- Selected canvas run: ${ui.tabStatus ?: "live/latest"}")
        appendLine("- Selected log run: ${ui.historicalRunId ?: "live"}")
        if (summaries.isEmpty()) {
            appendLine("- No manifest-backed runs are loaded. Older raw run folders may still appear in the file tree.")
        } else {
            appendLine("- Recent runs:")
            // Shows the last six summaries, newest first. For example, with ten summaries, numbers
            // 10, 9, 8, 7, 6 and 5 are listed.
            summaries.takeLast(6).asReversed().forEach { summary ->
                val storage = storageByRunId[summary.runId]
                // A run with no storage row, or with an unknown size, reports storage=unknown,
                // retentionProtected=false and pins=0.
                val size = if (storage?.isSizeBytesKnown == true) formatByteSize(storage.sizeBytes) else "unknown"
                val shielded = storage?.isRetentionProtected ?: false
                val pinned = storage?.pinnedArtifactCount ?: 0
                appendLine(
                    "  - ${summary.runId}: status=${summary.status}, path=${toRelativePath(summary.runPath, ui.currentProject?.folderPath)}, storage=$size, retentionProtected=$shielded, pins=$pinned${summary.error?.let { ", error=${redactor.redact(it)}" }.orEmpty()}",
                )
            }
        }
        appendLine("Output-port artifacts:")
        if (latestManifest == null) {
            appendLine("- No selected/latest manifest is available.")
        } else {
            appendLine("- Detail run: ${latestManifest.runId}")
            // Output ports are flattened across every output manifest of the detail run.
            val ports = latestManifest.outputManifests.flatMap { it.outputsByPort.values }
            if (ports.isEmpty()) {
                appendLine("- No output manifests were recorded for this run.")
            } else {
                // At most 20 ports are listed, each with up to four sample artifacts; a port with
                // no artifacts shows sample=none.
                ports.take(20).forEach { port ->
                    val workerLabel = workerDisplayLabel(latestManifest, port.workerId)
                    val paths = port.artifacts.take(4).joinToString { it.formatOutputArtifact() }.ifBlank { "none" }
                    appendLine("  - $workerLabel.${port.outputPortId} (${port.outputPortLabel}): artifacts=${port.artifacts.size}, sample=$paths")
                }
                if (ports.size > 20) {
                    appendLine("  - ... ${ports.size - 20} more output port(s) omitted.")
                }
            }
        }
        appendLine("File contents are not included.")
    }.trim()

    /**
     * At most 16 pins are listed, followed by a count of the rest.
     */
    private fun describePinnedArtifacts(ui: BuilderUiState): String = buildString {
        val pins = ui.pinnedArtifacts
        appendLine("Pinned artifacts:")
        appendLine("- Count: ${pins.size}")
        if (pins.isEmpty()) {
            appendLine("- No pinned artifacts are available for the selected workflow.")
        } else {
            // Without a selected workflow the name map is empty, so pin sources fall back to bare
            // worker ids.
            val names = ui.selectedWorkflow?.workers.orEmpty().associate { it.id to it.effectiveDisplayName }
            pins.take(16).forEach { artifact ->
                appendLine("  - ${formatPinnedArtifact(artifact, names, ui.currentProject?.folderPath)}")
            }
            if (pins.size > 16) {
                appendLine("  - ... ${pins.size - 16} more pin(s) omitted.")
            }
        }
        appendLine("Pins are reusable input sources with provenance; file contents are not included.")
    }.trim()

    /**
     * Writes two sections: the live entries visible in the Logs panel, then logs read from disk
     * for up to three manifest-backed runs. Each is capped at the 80 most recent lines.
     */
    private fun describeLogs(ui: BuilderUiState): String = buildString {
        val visibleEntries = ui.logEntries
        appendLine("Visible log context: ${ui.logsTitle}")
        appendLine("- Visible entries: ${visibleEntries.size}")
        if (visibleEntries.isEmpty()) {
            appendLine("- No logs are currently visible in the Logs panel.")
        } else {
            appendLine("- Recent visible entries:")
            // For example, 100 visible entries give entries 21 to 100 and then a note that 20
            // earlier logs were omitted.
            visibleEntries.takeLast(80).forEach { entry ->
                appendLine("  ${entry.formatLogEntry()}")
            }
            if (visibleEntries.size > 80) {
                appendLine("  ... ${visibleEntries.size - 80} earlier visible log(s) omitted.")
            }
        }

        val manifestsById = ui.runManifests.associateBy { it.runId }
        // "Latest" here is the last entry of runManifests, not the last run summary that
        // describeRunHistory uses.
        val latestManifest = ui.runManifests.lastOrNull()
        val selectedLogManifest = ui.historicalRunId?.let { manifestsById[it] }
        val selectedCanvasManifest = ui.tabStatus?.let { manifestsById[it] }
        // distinctBy keeps the first label for each run id. If the selected log run is also the
        // latest manifest, it appears once, labelled "Latest persisted run".
        val manifests = listOfNotNull(
            latestManifest?.let { "Latest persisted run" to it },
            selectedLogManifest?.let { "Selected log run" to it },
            selectedCanvasManifest?.let { "Selected canvas run" to it },
        ).distinctBy { it.second.runId }

        appendLine()
        appendLine("Persisted run logs:")
        if (manifests.isEmpty()) {
            appendLine("- No manifest-backed runs are loaded, so no persisted run logs can be read.")
        } else {
            manifests.forEach { (label, manifest) ->
                val entries = runCatching {
                    PersistedUiLogStore.readEntries(File(manifest.runPath))
                }.getOrDefault(emptyList())
                appendLine(
                    "- $label: ${manifest.runId}, status=${manifest.status}, entries=${entries.size}, path=${toRelativePath(manifest.runPath, ui.currentProject?.folderPath)}",
                )
                if (entries.isEmpty()) {
                    appendLine("  - No persisted log lines were found for this run.")
                } else {
                    entries.takeLast(80).forEach { entry ->
                        appendLine("  ${entry.formatLogEntry()}")
                    }
                    if (entries.size > 80) {
                        appendLine("  ... ${entries.size - 80} earlier persisted log(s) omitted.")
                    }
                }
            }
        }
        appendLine("Logs are troubleshooting text emitted by Nimbra and workers; project file contents are not included.")
    }.trim()

    /**
     * Only the progress, filePath, current and total metadata keys are kept, and they are redacted
     * as a map. The message is redacted too, but tags are joined as they are. The parenthesised
     * metadata is appended only when something remains.
     */
    private fun UiLogEntry.formatLogEntry(): String {
        val tagLabel = tags.joinToString(",")
        val metadataLabel = redactor.redactMap(
            metadata.filterKeys { it in setOf("progress", "filePath", "current", "total") },
        ).entries.joinToString(", ") { "${it.key}=${it.value}" }
        return "[${formatTimestamp()}] [${type.label}] [$tagLabel] ${redactor.redact(message)}" +
            if (metadataLabel.isBlank()) "" else " ($metadataLabel)"
    }

    /**
     * Walks the tree depth first and stops adding lines once 120 exist; the check runs at the
     * start of each visit. Indentation is capped at six levels. Labels are paths relative to the
     * project root, with "." for the root itself; when relativeTo throws, or when there is no
     * root, the node name is used.
     */
    private fun describeFileTree(
        fileTree: FileTreeNode?,
        projectFolderPath: String?,
    ): String {
        if (fileTree == null) return ""
        val root = projectFolderPath?.let(::File)
        val lines = mutableListOf<String>()
        fun visit(node: FileTreeNode, depth: Int) {
            if (lines.size >= 120) return
            val label = when {
                root == null -> node.name
                else -> runCatching { File(node.path).relativeTo(root).path }.getOrNull()
                    ?.ifBlank { "." }
                    ?: node.name
            }
            lines += "${"  ".repeat(minOf(depth, 6))}- $label${if (node.isDirectory) "/" else ""}"
            if (node.isDirectory) {
                node.children.forEach { child -> visit(child, depth + 1) }
            }
        }
        visit(fileTree, 0)
        // A footer is always added. Once the tree has filled 120 lines, the footer reports the
        // truncation.
        if (lines.size >= 120) {
            lines += "... truncated to 120 entries. File contents are not included."
        } else {
            lines += "File contents are not included."
        }
        return lines.joinToString("\n")
    }

    private fun formatBuildState(state: BuildState): String = when (state) {
        BuildState.Idle -> "idle"
        BuildState.Building -> "building"
        is BuildState.Success -> "success plugin=${redactor.redact(state.pluginName)}"
        is BuildState.Error -> "error=${redactor.redact(state.message)}"
    }

    private fun formatJdkStatus(status: JdkStatus): String = when (status) {
        JdkStatus.Checking -> "checking"
        is JdkStatus.Installed -> "installed version=${redactor.redact(status.version)} path=${redactor.redact(status.path)}"
        JdkStatus.NotFound -> "not found"
        is JdkStatus.Error -> "error=${redactor.redact(status.message)}"
    }

    private fun formatGradleStatus(status: GradleStatus): String = when (status) {
        GradleStatus.Checking -> "checking"
        is GradleStatus.Installed -> "installed version=${redactor.redact(status.version)}"
        GradleStatus.NotFound -> "not found"
        is GradleStatus.Downloading -> "downloading version=${redactor.redact(status.version)}"
        is GradleStatus.Downloaded -> "downloaded version=${redactor.redact(status.version)}"
        is GradleStatus.Error -> "error=${redactor.redact(status.message)}"
    }

    /**
     * The name comes from the workflow snapshot stored in the manifest, so labels match the
     * workflow as it was when the run happened. An id not found there is shown bare.
     */
    private fun workerDisplayLabel(manifest: WorkflowRunManifest, workerId: String): String =
        manifest.workflowSnapshot.workers
            .firstOrNull { it.id == workerId }
            ?.effectiveDisplayName
            ?.let { "$it ($workerId)" }
            ?: workerId

    private fun formatPinnedArtifact(
        artifact: PinnedArtifact,
        workerNames: Map<String, String>,
        projectFolderPath: String?,
    ): String {
        val worker = workerNames[artifact.workerId]?.let { "$it (${artifact.workerId})" } ?: artifact.workerId
        // Prefers the pin's run-relative path. Otherwise the path is made relative to the project,
        // and it is redacted below in either case.
        val relativePath = artifact.runRelativePath ?: toRelativePath(artifact.path, projectFolderPath)
        // An unlabelled pin is shown by its id, and a missing format shows as "unknown".
        return "${artifact.label ?: artifact.id}: run=${artifact.runId}, source=$worker.${artifact.outputPortId}, artifact=${artifact.artifactManifestId}, kind=${artifact.kind}, format=${artifact.format?.id ?: "unknown"}, path=${redactor.redact(relativePath)}"
    }

    /**
     * Kotlin's File.relativeTo throws when the paths cannot be related, for example when they are
     * on different roots; the original path is then kept. With no project, the path is redacted as
     * it is. For example, project /p with path /p/runs/r1 gives runs/r1.
     */
    private fun toRelativePath(path: String, projectFolderPath: String?): String {
        val root = projectFolderPath?.let(::File) ?: return redactor.redact(path)
        return redactor.redact(
            runCatching { File(path).relativeTo(root).path }.getOrDefault(path),
        )
    }

    /**
     * Integer division rounds down: 1536 bytes gives "1KB", and 5,000,000 bytes gives "4MB"
     * (5,000,000 / 1,048,576 is about 4.77).
     */
    private fun formatByteSize(bytes: Long): String = when {
        bytes < 1024L -> "${bytes}B"
        bytes < 1024L * 1024L -> "${bytes / 1024L}KB"
        bytes < 1024L * 1024L * 1024L -> "${bytes / (1024L * 1024L)}MB"
        else -> "${bytes / (1024L * 1024L * 1024L)}GB"
    }

    /**
     * Debug-level text naming the route, the requested kinds, the workspace and the selected
     * workflow id.
     */
    private fun describeBuildRequest(
        request: CheckpointSummary,
        toolContext: ToolCallContext,
        ui: BuilderUiState,
    ): String =
        "Building AI context snapshot; route=${request.route}, requestedKinds=${request.requestedKinds}, " +
            "workspace=$toolContext, selectedWorkflowId=${ui.selectedWorkflowId}"

    /**
     * Maps each block id to its text length so the info log shows sizes without any content.
     */
    private fun summarizeBlocks(blocks: List<ContextBlock>): String =
        "AI context snapshot ready; blockIds=${blocks.map { it.id }}, blockChars=${blocks.associate { it.id to it.text.length }}"

    /**
     * The error part appears only when an error message exists. Input and the last three recent
     * lines are each redacted, and the recent lines are joined with " | ".
     */
    private fun formatWorkerState(state: EditorState): String =
        "- ${state.label}: ${state.status}${state.errorMessage?.let { " error=${redactor.redact(it)}" }.orEmpty()} " +
            "input=${redactor.redact(state.inputValue)} " +
            "recent=${state.recentLines.takeLast(3).joinToString(" | ") { redactor.redact(it) }}"

    /**
     * A new WorkerDefinitionFormatter is created for each definition.
     */
    private fun formatWorkerDefinition(definition: WorkerType): String =
        WorkerDefinitionFormatter().format(definition)

    /**
     * Template fields are written without redaction; a missing display name shows as "default".
     */
    private fun formatTemplate(template: WorkerTemplate): String =
        "- ${template.templateName}: ${template.workerTypeId}, displayName=${template.displayName ?: "default"}"

    /**
     * The run-relative path is redacted, and the format suffix is added only when a format id
     * exists.
     */
    private fun OutputArtifactEntry.formatOutputArtifact(): String =
        "${redactor.redact(runRelativePath)} kind=$kind${format?.id?.let { " format=$it" } ?: ""}"

}
