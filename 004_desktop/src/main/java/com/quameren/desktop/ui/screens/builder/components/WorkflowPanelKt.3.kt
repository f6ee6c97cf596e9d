package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.usecases.builder.WorkflowRunSummary
import com.quameren.workerplugin.sdk.domain.ArtifactFormat
import com.quameren.workerplugin.sdk.domain.WorkerConfig

/**
 * Renders one of three states: no workflow, no matching focused worker, or the parameter editor
 * for the focused worker. Callbacks and maps are forwarded unchanged to addWorkerItem.
 */
@Composable
private fun WorkflowWorkersPage(
    workflow: Workflow?,
    isRunning: Boolean,
    workerStates: Map<String, EditorState>,
    workerTypeRegistry: WorkerTypeRegistry,
    focusedWorkerId: String?,
    onSwitchWorkerVersion: (instanceId: String, pinVersion: Int?) -> Unit,
    onConfigUpdate: (String, WorkerConfig) -> Unit,
    onSelectFile: (List<ArtifactFormat>, (String) -> Unit) -> Unit,
    onSelectFolder: ((String) -> Unit) -> Unit,
    onInvokeUIOperation: suspend (methodName: String, instanceId: String, payload: Map<String, Any>) -> Result<Any>,
    onOpenWorkerInBuilder: (WorkerInstance) -> Unit,
    onViewWorkerInLibrary: (WorkerInstance) -> Unit,
    loadReadme: suspend (pluginId: String) -> String?,
    onSaveWorkerAsTemplate: (instance: WorkerInstance, name: String) -> Unit,
    onRequestSaveAsTemplate: (WorkerInstance) -> Unit,
    builtVersionsByPlugin: Map<String, List<Int>>,
    latestBuiltVersionByPlugin: Map<String, Int>,
    projectPath: String?,
    runSummaries: List<WorkflowRunSummary>,
    selectedCanvasRunId: String?,
    onOpenPath: (String) -> Unit,
    onRetryFailedItems: (runId: String, workerInstanceId: String) -> Unit,
    onShowItemLogs: (runId: String, workerInstanceId: String) -> Unit,
    modifier: Modifier = Modifier
) {
    if (workflow == null) {
        Box(
            modifier = modifier
                .fillMaxSize()
                .testTag("no_workflow_message"),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "No workflow loaded",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge
            )
        }
        // The early return lets `workflow` be treated as non-null for the rest of the function,
        // and the two empty-state boxes are never composed together.
        return
    }

    // A null focusedWorkerId, or an id that matches no worker in this workflow (for example a
    // worker removed since it was focused), both give null here. That falls through to the
    // selection prompt rather than failing.
    val selectedWorker = focusedWorkerId
        ?.let { id -> workflow.workers.firstOrNull { worker -> worker.id == id } }

    if (selectedWorker == null) {
        Box(
            modifier = modifier
                .fillMaxSize()
                .testTag("empty_workflow_message"),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "Select a worker from canvas to edit the parameters",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    } else {
        LazyColumn(
            modifier = modifier
                .fillMaxSize()
                .testTag("workers_list"),
            contentPadding = PaddingValues(16.dp, 16.dp, 16.dp, 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Only the focused worker is passed, so the list holds one editor at most. Other
            // workers in the workflow are never shown on this page.
            addWorkerItem(
                instance = selectedWorker,
                workflow = workflow,
                workerStates = workerStates,
                workerTypeRegistry = workerTypeRegistry,
                builtVersionsByPlugin = builtVersionsByPlugin,
                latestBuiltVersionByPlugin = latestBuiltVersionByPlugin,
                isRunning = isRunning,
                onSwitchWorkerVersion = onSwitchWorkerVersion,
                onConfigUpdate = onConfigUpdate,
                onSelectFile = onSelectFile,
                onSelectFolder = onSelectFolder,
                onInvokeUIOperation = onInvokeUIOperation,
                onOpenWorkerInBuilder = onOpenWorkerInBuilder,
                onViewWorkerInLibrary = onViewWorkerInLibrary,
                loadReadme = loadReadme,
                onSaveWorkerAsTemplate = onSaveWorkerAsTemplate,
                onRequestSaveAsTemplate = onRequestSaveAsTemplate,
                projectPath = projectPath,
                runSummaries = runSummaries,
                selectedCanvasRunId = selectedCanvasRunId,
                onOpenPath = onOpenPath,
                onRetryFailedItems = onRetryFailedItems,
                onShowItemLogs = onShowItemLogs
            )
        }
    }
}
