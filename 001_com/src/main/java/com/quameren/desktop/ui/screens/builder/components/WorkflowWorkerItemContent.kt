/*
 * Builds one workflow worker's card by gathering its per-instance data and handing it, with
 * callbacks, to WorkerCard. Content looks up the worker's state by instance id, and its index list
 * and count by plugin id. It then wraps the id-keyed callbacks so WorkerCard can call them without
 * knowing the instance id. Most other callbacks pass through unchanged.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.usecases.builder.WorkflowRunSummary
import com.quameren.workerplugin.sdk.domain.ArtifactFormat
import com.quameren.workerplugin.sdk.domain.WorkerConfig
import java.io.File

class WorkflowWorkerItemContent(
    private val workflow: Workflow,
    private val instance: WorkerInstance,
    private val workerStates: Map<String, WorkerUiState>,
    private val registry: WorkerTypeRegistry?,
    private val indexesByPlugin: Map<String, List<Int>>,
    private val countsByPlugin: Map<String, Int>,
    private val expanded: Boolean,
    private val onIndex: (String, Int) -> Unit,
    private val onConfig: (String, WorkerConfig) -> Unit,
    private val onExport: ((List<ArtifactFormat>, (String) -> Unit) -> Unit)?,
    private val onPickFile: (((String) -> Unit) -> Unit)?,
    private val runAction: (suspend (String, String, Map<String, Any?>) -> Result<Any?>)?,
    private val onStart: (WorkerInstance) -> Unit,
    private val onStop: (WorkerInstance) -> Unit,
    private val fetch: suspend (String) -> String?,
    private val onRename: ((WorkerInstance, String) -> Unit)?,
    private val onRemove: (WorkerInstance) -> Unit,
    private val title: String?,
    private val runs: List<WorkflowRunSummary>,
    private val statusFilter: String?,
    private val onFile: (String) -> Unit,
    private val onInputChanged: ((String, String) -> Unit)?,
    private val onOutputChanged: ((String, String) -> Unit)?
) {
    @Composable
    fun Content(scope: LazyItemScope) {
        // Position of this worker in the workflow's list; indexOfFirst yields -1 when the id is
        // not found there.
        val index = workflow.workers.indexOfFirst { it.id == instance.id }
        val state = workerStates[instance.id]
        // A plugin missing from the map gives an empty list here, while the count below stays
        // null.
        val types = indexesByPlugin[instance.workerPluginId].orEmpty()
        val count = countsByPlugin[instance.workerPluginId]
        // The lambda's index is the value WorkerCard reports, and it shadows the position above.
        // It is forwarded with this instance's id, so a report of 2 becomes onIndex(instance.id,
        // 2).
        val onIndexChanged: (Int) -> Unit = { index -> onIndex(instance.id, index) }
        val onConfigChanged: (WorkerConfig) -> Unit = { config -> onConfig(instance.id, config) }
        // WorkerCard reports a File, and only its absolute path string reaches onFile.
        val onFileSelected: (File) -> Unit = { file -> onFile(file.absolutePath) }
        val onRemoveWorker: ((WorkerInstance) -> Unit)? = if (onRename != null) {
            { instance -> onRemove(instance) }
        } else null
        // Picks this worker's run summary from runs, using the instance id and the current status
        // filter.
        val runSummary = findRunSummary(runs, instance.id, statusFilter)

        WorkerCard(
            instance = instance,
            workflow = workflow,
            state = state,
            index = index,
            registry = registry,
            instanceIndexes = types,
            instanceCount = count,
            expanded = expanded,
            onIndex = onIndexChanged,
            onConfig = onConfigChanged,
            onExport = onExport,
            onPickFile = onPickFile,
            runAction = runAction,
            onStart = onStart,
            onStop = onStop,
            fetch = fetch,
            onRemove = onRemoveWorker,
            folderPlacement = title,
            runSummary = runSummary,
            onFile = onFileSelected,
            onInputChanged = onInputChanged,
            onOutputChanged = onOutputChanged
        )
    }
}
