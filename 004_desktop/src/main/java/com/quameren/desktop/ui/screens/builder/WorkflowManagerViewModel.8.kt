package com.quameren.desktop.ui.screens.builder

import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quameren.desktop.analytics.AnalyticsBuckets
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.domain.logging.UiLogEntry
import com.quameren.desktop.domain.models.builder.RunSource
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowRunStatus
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.usecases.builder.ArtifactPromotionService
import com.quameren.desktop.domain.usecases.builder.WorkflowRunStore
import com.quameren.desktop.domain.usecases.builder.WorkflowRunner
import com.quameren.desktop.domain.usecases.builder.controlflow.ControlFlowUseCase
import com.quameren.desktop.domain.usecases.builder.itemization.ItemizedRetryPlanner
import com.quameren.desktop.domain.usecases.builder.itemization.ItemizedRunPlanner
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WorkflowManagerViewModel(
    private val workflowUseCase: WorkflowRunner,
    private val workerTypeRegistry: WorkerTypeRegistry,
    private val analytics: AnalyticsTracker,
    private val appSettings: ProjectDbStore?,
    private val dispatcher: CoroutineDispatcher,
    private val runStore: WorkflowRunStore,
    private val controlFlowUseCase: ControlFlowUseCase,
    private val itemizationEditor: ItemizedRunPlanner,
    private val itemizationUseCase: ItemizedRetryPlanner,
    private val builderUseCases: ArtifactPromotionService,
    private val fileTreeController: FileTreeController,
    private val logRepository: LogRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(ScreenState())
    /**
     * The selected id falls back to the first open tab when it no longer names a tab, and is null
     * only when no tabs are open.
     */
    private val uiState: StateFlow<BuilderUiState> = _state.map { state ->
        val selectedId = state.selectedWorkflowId.takeIf { it in state.workflowTabs.keys }
            ?: state.workflowTabs.keys.firstOrNull()
        BuilderUiState.fromScreenState(state, selectedId)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), BuilderUiState())

    fun submitFeedback(feedback: String, contact: String) {
        val text = feedback.trim()
        // Feedback that is empty after trimming is never tracked. The contact is attached only
        // when it is non-blank after trimming.
        if (text.isBlank()) return
        val contactText = contact.trim()
        val properties = mutableMapOf(
            AnalyticsKey.FEEDBACK_TEXT.of(text),
            AnalyticsKey.SCREEN.of("workflow_manager"),
        )
        if (contactText.isNotBlank()) {
            properties += AnalyticsKey.FEEDBACK_CONTACT.of(contactText)
        }
        analytics.track(AnalyticsEvent.FEEDBACK_SUBMITTED, properties)
    }

    fun toggleFileTreeExpansion(path: String) {
        analytics.track(
            AnalyticsEvent.BUTTON_CLICKED,
            mapOf(
                AnalyticsKey.BUTTON_ID.of("toggle_file_tree_expansion"),
                AnalyticsKey.SCREEN.of("workflow_manager"),
                AnalyticsKey.FILENAME.of(File(path).name),
            ),
        )
        fileTreeController.toggleExpansion(path)
    }

    fun expandAllFiles() {
        analytics.track(
            AnalyticsEvent.BUTTON_CLICKED,
            mapOf(
                AnalyticsKey.BUTTON_ID.of("expand_all_files"),
                AnalyticsKey.SCREEN.of("workflow_manager"),
            ),
        )
        fileTreeController.expandAll()
    }

    fun collapseAllFiles() {
        analytics.track(
            AnalyticsEvent.BUTTON_CLICKED,
            mapOf(
                AnalyticsKey.BUTTON_ID.of("collapse_all_files"),
                AnalyticsKey.SCREEN.of("workflow_manager"),
            ),
        )
        fileTreeController.collapseAll()
    }

    fun openArtifact(path: String) {
        analytics.track(
            AnalyticsEvent.ARTIFACT_OPENED,
            AnalyticsBuckets.forFile(File(path)) + mapOf(AnalyticsKey.SOURCE.of("file_tree")),
        )
        fileTreeController.openFile(path)
    }

    fun openOutputFolder(path: String) {
        analytics.track(
            AnalyticsEvent.OUTPUT_FOLDER_OPENED,
            mapOf(
                AnalyticsKey.SOURCE.of("file_tree"),
                AnalyticsKey.FILENAME.of(File(path).name),
            ),
        )
        fileTreeController.openFolder(path)
    }

    fun copyToProjectRoot(file: File) {
        analytics.track(
            AnalyticsEvent.INPUT_FILE_ADDED,
            AnalyticsBuckets.forFile(file) + mapOf(AnalyticsKey.SOURCE.of("copy_to_project_root")),
        )
        fileTreeController.copyToProjectRoot(file)
    }

    fun deleteAllRuns() {
        analytics.track(
            AnalyticsEvent.BUTTON_CLICKED,
            mapOf(
                AnalyticsKey.BUTTON_ID.of("delete_all_runs"),
                AnalyticsKey.SCREEN.of("workflow_manager"),
            ),
        )
        // onAllRunsDeleted runs as the controller's completion callback, after the deletion.
        fileTreeController.deleteAllRuns { onAllRunsDeleted() }
    }

    fun copyFilePath(path: String, relative: Boolean) {
        analytics.track(
            AnalyticsEvent.BUTTON_CLICKED,
            mapOf(
                AnalyticsKey.BUTTON_ID.of("copy_file_path"),
                AnalyticsKey.SCREEN.of("workflow_manager"),
                AnalyticsKey.FILENAME.of(File(path).name),
                AnalyticsKey.IS_RELATIVE.of(relative),
            ),
        )
        fileTreeController.copyPath(path, relative)
    }

    fun copyAllLogs() {
        analytics.track(
            AnalyticsEvent.BUTTON_CLICKED,
            mapOf(
                AnalyticsKey.BUTTON_ID.of("copy_all_logs"),
                AnalyticsKey.SCREEN.of("workflow_manager"),
            ),
        )
        val logs = currentLogs()
        // With no logs, the clipboard is left unchanged.
        if (logs.isEmpty()) return
        // One entry per line, using each entry's toString().
        val text = logs.joinToString("\n") { it.toString() }
        try {
            Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
        } catch (e: Exception) {
            // Clipboard access is best-effort.
        }
    }

    fun clearLogs() {
        val workflowId = uiState.value.selectedWorkflowId ?: return
        val tab = _state.value.workflowTabs[workflowId]
        // Historical run logs are read-only.
        if (tab?.selectedLogRunId != null) return
        analytics.track(
            AnalyticsEvent.BUTTON_CLICKED,
            mapOf(
                AnalyticsKey.BUTTON_ID.of("clear_logs"),
                AnalyticsKey.SCREEN.of("workflow_manager"),
                AnalyticsKey.WORKFLOW_ID.of(workflowId),
            ),
        )
        logRepository.clearLogs(workflowId)
    }

    fun toggleLogFilter(tag: String) {
        val workflowId = uiState.value.selectedWorkflowId ?: return
        analytics.track(
            AnalyticsEvent.BUTTON_CLICKED,
            mapOf(
                AnalyticsKey.BUTTON_ID.of("toggle_log_filter"),
                AnalyticsKey.SCREEN.of("workflow_manager"),
                AnalyticsKey.WORKFLOW_ID.of(workflowId),
                AnalyticsKey.TAG.of(tag),
            ),
        )
        val tab = _state.value.workflowTabs[workflowId]
        // Filters for a historical run live in the tab state. Live-log filters live in the
        // repository, keyed by workflow.
        if (tab?.selectedLogRunId != null) {
            updateWorkflowTab(workflowId) { state ->
                val filters = state.historicalLogTagFilters
                state.copy(historicalLogTagFilters = if (tag in filters) filters - tag else filters + tag)
            }
            return
        }
        logRepository.toggleTagFilter(workflowId, tag)
    }

    fun logTagColor(tag: String): Color {
        // Without a selected workflow, the first colour of the palette is returned.
        val workflowId = uiState.value.selectedWorkflowId ?: return logTagColors()[0]
        return logRepository.tagColor(workflowId, tag)
    }

    fun currentLogs(): List<UiLogEntry> {
        val workflowId = uiState.value.selectedWorkflowId ?: return emptyList()
        val tab = _state.value.workflowTabs[workflowId]
        if (tab?.selectedLogRunId != null) {
            // Historical run logs are filtered here by the tab's tags. Live logs come from the
            // repository as they are.
            return filterLogsByTags(tab.historicalRunLogs, tab.historicalLogTagFilters)
        }
        return logRepository.logsFor(workflowId)
    }

    fun showWorkerLogs(workerId: String) {
        showLogs(workerId, null)
    }

    fun showWorkerItemLogs(workerId: String, itemKey: String) {
        showLogs(workerId, itemKey)
    }

    private fun showLogs(workerId: String, itemKey: String?) {
        // This reads the raw selection without the first-tab fallback, so it returns when the
        // stored id is null, even while tabs are open.
        val workflowId = _state.value.selectedWorkflowId ?: return
        val tab = _state.value.workflowTabs[workflowId] ?: return
        analytics.track(
            AnalyticsEvent.RUN_REPORT_VIEWED,
            workerAnalyticsProperties(workerId) + mapOf(AnalyticsKey.SOURCE.of("worker_logs")),
        )
        val manifest = tab.selectedCanvasRunId?.let { runId ->
            tab.runManifests.firstOrNull { it.runId == runId }
        }
        // The run's own workflow snapshot is used so worker ids resolve against the workers that
        // run had. Without a selected or matching manifest, the current workflow is used.
        val workflow = manifest?.workflowSnapshot ?: tab.workflow
        val worker = workflow.workers.firstOrNull { it.id == workerId } ?: return
        // The tag uses the registry's display name for the worker type when one exists. The label
        // below always uses the instance's effective name.
        val workerName = workerTypeRegistry.findWorkerType(worker.workerTypeId)?.displayName
            ?: worker.effectiveDisplayName
        // The tag set holds the worker name and, for item logs, an "item:<key>" tag. For example,
        // key "a1" gives "item:a1".
        val tags = setOfNotNull(workerName, itemKey?.let { "item:$it" })
        // For example, worker "Resize" with item key "a1" gives the label "Resize · a1".
        val label = if (itemKey != null) {
            "${worker.effectiveDisplayName} \u00b7 $itemKey"
        } else {
            worker.effectiveDisplayName
        }
        // A selected run that is still in progress follows the live log stream;
        // any other selected run loads its stored logs.
        val followsLiveRun = manifest != null && tab.isRunning &&
            manifest.status in setOf(WorkflowRunStatus.CREATED, WorkflowRunStatus.RUNNING)
        if (manifest != null && !followsLiveRun) {
            viewModelScope.launch {
                val logs = withContext(dispatcher) { runStore.loadRunLogs(manifest) }
                // The loaded logs are applied only if the same run is still selected on the
                // canvas, so a slow load cannot overwrite a run the user picked afterwards.
                updateWorkflowTab(workflowId) { state ->
                    if (state.selectedCanvasRunId != manifest.runId) {
                        state
                    } else {
                        state.copy(
                            statusMessage = "Showing logs for $label in ${manifest.runId}",
                            selectedLogRunId = manifest.runId,
                            historicalRunLogs = logs,
                            historicalLogTagFilters = tags,
                        )
                    }
                }
            }
        } else {
            // Showing live logs clears any historical selection first, so currentLogs reads from
            // the repository again.
            updateWorkflowTab(workflowId) { state ->
                state.copy(
                    statusMessage = "Showing logs for $label",
                    selectedLogRunId = null,
                    historicalRunLogs = emptyList(),
                    historicalLogTagFilters = emptySet(),
                )
            }
            logRepository.setTagFilters(workflowId, tags)
        }
    }

    /**
     * Builds a comma-separated summary. A worker with no incoming connections shows its config.
     * Otherwise each connection adds "Input: <source> output, Folder: <folder>". Connections whose
     * source worker is not found add nothing, so the result may be empty.
     */
    private fun describeWorkerInputs(worker: WorkerInstance, workflow: Workflow): String {
        val parts = mutableListOf<String>()
        val incoming = workflow.connections.filter { it.toWorkerId == worker.id }
        if (incoming.isEmpty()) {
            parts.add("Input: ${worker.config}")
        } else {
            for (connection in incoming) {
                val source = workflow.workers.firstOrNull { it.id == connection.fromWorkerId }
                if (source != null) {
                    parts.add("Input: ${source.effectiveDisplayName} output")
                    parts.add("Folder: ${source.config.outputFolderName}")
                }
            }
        }
        return parts.joinToString(", ")
    }

    fun runManually() {
        runWorkflow(RunSource.MANUAL_UI)
    }

    fun runAutomationNow() {
        runWorkflow(RunSource.AUTOMATION_RUN_NOW)
    }
}
