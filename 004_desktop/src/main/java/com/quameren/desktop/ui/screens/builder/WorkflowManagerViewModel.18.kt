package com.quameren.desktop.ui.screens.builder

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.analytics.fileAnalyticsProperties
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.repository.WorkflowRepository
import com.quameren.desktop.domain.usecases.builder.WorkflowRunner
import com.quameren.desktop.domain.usecases.builder.controlflow.ControlFlowStep
import com.quameren.desktop.domain.usecases.builder.revisionKeyOf
import com.quameren.desktop.workerplugins.WorkerPluginExecutorAdapter
import com.quameren.workerplugin.sdk.domain.ArtifactFormat
import com.quameren.workerplugin.sdk.domain.WorkerConfig
import java.io.File
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Each tab's state is keyed by workflow id. The direct-store edits (disconnect, worker config, run
 * parameter) return early until workflowStore is set.
 */
class WorkflowManagerViewModel(
    private val workflowUseCase: WorkflowRunner = WorkflowRunner(),
    private val fileDialogService: LogInspector = EventRecord(),
    private val analytics: AnalyticsTracker = AnalyticsTracker.Disabled,
    private val artifactStore: ProjectDbPanel? = null
) : ViewModel() {
    private val canvasState = LogRepository()
    private val _uiState = MutableStateFlow(ScreenState())
    private val stateMutex = Mutex()
    private var activeWorkflowId: String? = null
    private var workflowStore: WorkflowRepository? = null
    fun moveFlowControl(controlId: String, x: Float, y: Float) {
        // captureUndo = true makes each edit undoable.
        mutateWorkflow(captureUndo = true,
            successMessage = "Flow control moved",
            auditMessage = "Moved flow control: $controlId",
            false) { workflow -> moveControl(controlId, x, y, workflow) }
    }

    fun assignRunStart(workflowId: String) {
        mutateWorkflow(captureUndo = true,
            successMessage = "Run start assigned to Route",
            auditMessage = "Assigned Route run start: $workflowId") { workflow -> removeRouteControl(workflowId, workflow) }
    }

    fun connectSharedWorker(joinControlId: String, targetWorkerId: String) {
        mutateWorkflow(captureUndo = true,
            successMessage = "Shared worker connected after Join",
            auditMessage = "Connected Join $joinControlId to worker $targetWorkerId") { workflow -> connectJoinOutput(joinControlId, targetWorkerId, workflow) }
    }

    fun createExclusiveInputGroup(step: ControlFlowStep) {
        mutateWorkflow(captureUndo = true,
            successMessage = "Alternative path outputs grouped for one input",
            auditMessage = "Created exclusive input group for ${step.workerId()}:${step.inputName()}") { workflow -> applyControlFlow(step, workflow) }
    }

    fun removeExclusiveInputGroup(groupId: String) {
        mutateWorkflow(captureUndo = true,
            successMessage = "Alternative path input group removed",
            auditMessage = "Removed exclusive input group: $groupId") { workflow -> removeExclusiveGroup(groupId, workflow) }
    }

    fun disconnectPath(pathId: String) {
        val workflowId = _uiState.value.selectedWorkflowId ?: return
        val selected = _uiState.value.tabs[workflowId] ?: return
        val store = workflowStore ?: return
        // Running workflows are never edited. The call returns without a message.
        if (selected.isRunning) return
        // Disconnect writes straight to the store. It is refused while the draft has unsaved
        // edits, so those edits are not rebased or lost silently.
        if (selected.detailDraft?.hasUnsavedChanges == true) {
            loadWorkflowPath("Save or reload the Route draft before disconnecting a persisted path target.")
            return
        }
        viewModelScope.launch {
            runCatching {
                store.updateWorkflow(workflowId) { workflow ->
                    if (workflow.controlConnections.none { connection -> connection.id == pathId }) workflow else controlFlowEditor.removeConnection(workflow, pathId).workflow
                }
            }.onSuccess { updated ->
                updated ?: return@launch
                updateWorkflowTab(workflowId) { tab ->
                    val routeId = tab.detailDraft?.route?.id
                    val persistedRoute = routeId
                        ?.let { id -> updated.controls.firstOrNull { control -> control.id == id } }
                        ?.let { control -> control as? WorkflowControl.Route }
                    // The draft moves to the new persisted revision only when its Route still
                    // exists in the updated workflow. Otherwise the draft is kept unchanged.
                    tab.copy(
                        workflow = updated, persistedWorkflow = updated,
                        message = "Flow-control connection removed",
                        detailDraft = persistedRoute
                            ?.let { route ->
                                tab.detailDraft?.copy(
                                    persistedRevisionKey = updated.revisionKeyOf(),
                                    persistedRoute = route,
                                    hasUnsavedChanges = false,
                                    validationError = null
                                )
                            } ?: tab.detailDraft
                    )
                }
            }.onFailure { throwable ->
                refreshWorkflow(throwable.message ?: "Could not disconnect this flow-control path.")
            }
        }
    }

    fun removeSelectedFlowControl() { updateSelected { tab -> dropInvalidResult(tab) } }
    fun setWorkerConfig(workerId: String, config: WorkerConfig) {
        val workflowId = _uiState.value.selectedWorkflowId ?: return
        val selected = _uiState.value.tabs[workflowId] ?: return
        val workflow = selected.workflow
        val store = workflowStore ?: return
        if (selected.isRunning) return
        viewModelScope.launch {
            runCatching {
                store.updateWorkflow(workflowId) { persisted ->
                    persisted.getWorkerById(workerId)?.let { WorkflowDomainEntities(persisted, workerId, config) } ?: persisted
                }
            }.onSuccess { updated ->
                updated ?: run {
                    refreshWorkflow("Selected worker no longer exists")
                    return@launch
                }
                updateWorkflowTab(workflowId) { tab ->
                    if (tab === selected) tab.copy(workflow = updated, persistedWorkflow = updated, message = "Worker config updated") else tab
                }
            }.onFailure { throwable -> refreshWorkflow(throwable.message ?: "Could not update selected worker.") }
        }
    }

    fun updateRunParameter(parameterName: String, parameterValue: Int) {
        val workflowId = _uiState.value.selectedWorkflowId ?: return
        val selected = _uiState.value.tabs[workflowId] ?: return
        val workflow = selected.workflow
        val store = workflowStore ?: return
        if (selected.isRunning) return
        viewModelScope.launch {
            runCatching {
                store.updateWorkflow(workflowId) { persisted -> WorkflowDomainEntities(persisted, parameterName, parameterValue) }
            }.onSuccess { updated ->
                updated ?: run {
                    refreshWorkflow("Selected workflow no longer exists")
                    return@launch
                }
                updateWorkflowTab(workflowId) { tab ->
                    if (tab === selected) tab.copy(workflow = updated, persistedWorkflow = updated, message = "Parameter updated") else tab
                }
            }.onFailure { throwable -> refreshWorkflow(throwable.message ?: "Could not update parameter.") }
        }
    }

    // ── Worker operations ─────────────────────────────────────────────────────

    suspend fun runWorkerOperation(
        workerType: String,
        operation: String,
        params: Map<String, Any?>
    ): Result<Any?> {
        // Lookup failures are returned as Result.failure rather than thrown, with the original
        // exception kept as the cause.
        val executor = try {
            workflowUseCase.getExecutorRegistry().getExecutor(workerType)
        } catch (throwable: Exception) {
            return Result.failure(
                IllegalStateException("Executor not found for worker type: $workerType", throwable)
            )
        }

        // Only plugin executors support UI operations. Any other executor type gives a failure.
        val pluginExecutor = executor as? WorkerPluginExecutorAdapter ?: return Result.failure(
            IllegalStateException("Executor for worker type $workerType is not a plugin executor")
        )

        return pluginExecutor.invokeUIOperation(operation, params)
    }

    // ── File dialogs ──────────────────────────────────────────────────────────

    fun chooseInputFile(accepted: List<ArtifactFormat>, onChosen: (String?) -> Unit) {
        val wfPath = activeWorkflowId
        // With no active workflow the callback gets null and no dialog opens, the same result as a
        // cancel.
        if (wfPath == null) { onChosen(null); return }
        val chooser = JFileChooser().apply {
            currentDirectory = File(wfPath)
            val exts = ArtifactFormatFilters.extensionsOf(accepted)
            // A filter is set only when the accepted formats map to at least one extension.
            // Otherwise all files are shown.
            if (exts.isNotEmpty()) {
                fileFilter = FileNameExtensionFilter(
                    ArtifactFormatFilters.descriptionOf(accepted),
                    *exts.toTypedArray()
                )
            }
        }
        analytics.track(
            AnalyticsEvent.DIALOG_OPENED,
            mapOf(
                AnalyticsKey.DIALOG_ID.withValue("input_file_picker"),
                AnalyticsKey.SCREEN.withValue("workflow_manager")
            )
        )
        // This blocks until the modal dialog closes. A null parent means it has no owner window.
        val result = chooser.showOpenDialog(null)
        onChosen(
            if (result == JFileChooser.APPROVE_OPTION) {
                val selectedFile = chooser.selectedFile
                // Returned path is relative to the workflow directory, with forward slashes
                val relative = File(wfPath).toPath().relativize(selectedFile.toPath()).toString().replace('\\', '/')
                // A selected file adds its file properties to the event. Cancelled events carry
                // only the dialog id, screen and reason.
                analytics.track(
                    AnalyticsEvent.DIALOG_CLOSED,
                    selectedFile.fileAnalyticsProperties() + mapOf(
                        AnalyticsKey.DIALOG_ID.withValue("input_file_picker"),
                        AnalyticsKey.SCREEN.withValue("workflow_manager"),
                        AnalyticsKey.CLOSE_REASON.withValue("selected")
                    )
                )
                relative
            } else {
                analytics.track(
                    AnalyticsEvent.DIALOG_CLOSED,
                    mapOf(
                        AnalyticsKey.DIALOG_ID.withValue("input_file_picker"),
                        AnalyticsKey.SCREEN.withValue("workflow_manager"),
                        AnalyticsKey.CLOSE_REASON.withValue("cancelled")
                    )
                )
                null
            }
        )
    }

    fun chooseInputFolder(onChosen: (String?) -> Unit) {
        val wfPath = activeWorkflowId
        // As for files, no active workflow means a null result and no dialog.
        if (wfPath == null) { onChosen(null); return }
        val chooser = JFileChooser().apply {
            // Only directories can be chosen. Plain files are not offered as a selection.
            fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
            currentDirectory = File(wfPath)
        }
        analytics.track(
            AnalyticsEvent.DIALOG_OPENED,
            mapOf(
                AnalyticsKey.DIALOG_ID.withValue("input_folder_picker"),
                AnalyticsKey.SCREEN.withValue("workflow_manager")
            )
        )
        val result = chooser.showDialog(null, "Select Folder")
        onChosen(
            if (result == JFileChooser.APPROVE_OPTION) {
                val selectedDir = chooser.selectedFile
                // Same rule as for files: the path is relative to the workflow directory and uses
                // forward slashes, so stored values look the same on every OS.
                val relative = File(wfPath).toPath().relativize(selectedDir.toPath()).toString().replace('\\', '/')
                // The folder event records only the folder name, not the relative path.
                analytics.track(
                    AnalyticsEvent.DIALOG_CLOSED,
                    mapOf(
                        AnalyticsKey.DIALOG_ID.withValue("input_folder_picker"),
                        AnalyticsKey.SCREEN.withValue("workflow_manager"),
                        AnalyticsKey.CLOSE_REASON.withValue("selected"),
                        AnalyticsKey.FILENAME.withValue(selectedDir.name)
                    )
                )
                relative
            } else {
                analytics.track(
                    AnalyticsEvent.DIALOG_CLOSED,
                    mapOf(
                        AnalyticsKey.DIALOG_ID.withValue("input_folder_picker"),
                        AnalyticsKey.SCREEN.withValue("workflow_manager"),
                        AnalyticsKey.CLOSE_REASON.withValue("cancelled")
                    )
                )
                null
            }
        )
    }
}
