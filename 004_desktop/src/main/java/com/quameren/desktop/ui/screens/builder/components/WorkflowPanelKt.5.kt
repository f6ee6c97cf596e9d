package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.Workflow

private fun onWorkerSelected(
    onWorkerSelectedCallback: ((WorkerInstance, String) -> Unit)?,
    instance: WorkerInstance,
    selectedInstance: MutableState<WorkerInstance?>,
    value: String,
) {
    onWorkerSelectedCallback?.invoke(instance, value)
    // The selection is cleared only after the callback runs, so the callback still receives the
    // chosen instance while the panel's selection resets.
    setSelectedInstance(selectedInstance, null)
}

private fun onTabSelected(
    tab: DashboardCallbacks,
    previousTab: DashboardCallbacks,
    sectionId: String?,
    onDashboardSectionChanged: (String) -> Unit,
    selectedPanel: MutableState<String>,
) {
    // Only notify when switching back to the workflow tab from another tab.
    if (tab == DashboardCallbacks.WORKFLOW && tab != previousTab) {
        // With no section id there is nothing to report, so switching tabs stays silent.
        sectionId?.let { onDashboardSectionChanged(it) }
    }
    // The panel is updated on every tab change, stored as the tab's enum name, so the literal
    // panel names used below must match those names.
    setSelectedPanel(selectedPanel, tab.name)
}

private fun requestSelection(
    onRequest: (List<String>, (String?) -> Unit) -> Unit,
    onResult: (String?) -> Unit,
) {
    // An empty list is offered, and the result, null included, goes to onResult unchanged.
    onRequest(emptyList(), onResult)
}

private fun requestSelectionIfAvailable(
    onRequest: ((List<String>, (String?) -> Unit) -> Unit)?,
    onSelected: (String) -> Unit,
) {
    // A null result means the request was dismissed.
    onRequest?.invoke(emptyList()) { selected ->
        if (selected != null) {
            onSelected(selected)
        }
    }
}

private fun requestValueIfAvailable(
    onRequest: (((String?) -> Unit) -> Unit)?,
    onSelected: (String) -> Unit,
) {
    // A null result means the request was dismissed.
    onRequest?.invoke { selected ->
        if (selected != null) {
            onSelected(selected)
        }
    }
}

private fun selectWorker(selectedInstance: MutableState<WorkerInstance?>, instance: WorkerInstance) {
    setSelectedInstance(selectedInstance, instance)
}

private fun openInWorkflowTab(onOpen: (String) -> Unit, selectedPanel: MutableState<String>, value: String) {
    // "WORKFLOW" must equal DashboardCallbacks.WORKFLOW.name, or this panel won't match the one
    // set by onTabSelected.
    setSelectedPanel(selectedPanel, "WORKFLOW")
    onOpen(value)
}

private fun openInExecutionLogs(onOpen: (String) -> Unit, selectedPanel: MutableState<String>, value: String) {
    onOpen(value)
    setSelectedPanel(selectedPanel, "EXECUTION_LOGS")
}

private fun onWorkerIdSelected(workflow: Workflow?, onWorker: (WorkerInstance) -> Unit, workerId: String) {
    // An unknown id does nothing, and if ids repeat, the first match wins.
    workflow?.workers?.firstOrNull { it.id == workerId }?.let { onWorker(it) }
}

private fun selectWorkerById(workflow: Workflow?, selectedInstance: MutableState<WorkerInstance?>, workerId: String) {
    workflow?.workers?.firstOrNull { it.id == workerId }?.let { instance ->
        setSelectedInstance(selectedInstance, instance)
    }
}

private fun onPinnedArtifactSelected(
    pinnedArtifacts: List<PinnedArtifact>,
    onArtifact: (PinnedArtifact) -> Unit,
    artifactId: String,
) {
    // An id missing from the pinned list is ignored rather than reported.
    pinnedArtifacts.firstOrNull { it.id == artifactId }?.let { artifact ->
        onArtifact(artifact)
    }
}

private fun LazyListScope.addWorkerItem(
    instance: WorkerInstance,
    workflow: Workflow?,
    workerRuntimeStatuses: Map<String, String>,
    workerTypes: WorkerTypeRegistry,
    workerScheduleStates: Map<String, String>,
    workerSettings: Map<String, String>,
    isRunning: Boolean,
    onConfigValueChange: (String, String) -> Unit,
    onSecretValueChange: (String, String) -> Unit,
    onWorkerRename: (String, String) -> Unit,
    onWorkerDelete: (String) -> Unit,
    onScheduleChange: (String, String, String, String) -> Unit,
    onRunWorker: (String) -> Unit,
    onOpenLogs: (String) -> Unit,
    onWorkerEnabledChange: (String, Boolean) -> Unit,
    onInputBindingChange: (String, String) -> Unit,
    onOpenDefinition: (String) -> Unit,
    selectedRunId: String?,
    pinnedArtifacts: List<PinnedArtifact>,
    workflowPath: String?,
    onOpenArtifact: (String) -> Unit,
    onPinArtifact: (String, String) -> Unit,
    onUnpinArtifact: (String, String) -> Unit,
) {
    // Lazy list keys must be unique, so two workers sharing an id would fail here, and keying by
    // id keeps each card's state with its worker when the list reorders.
    item(key = instance.id) {
        WorkerInstanceCard(
            workflow,
            instance,
            workerRuntimeStatuses,
            workerTypes,
            workerScheduleStates,
            workerSettings,
            isRunning,
            onConfigValueChange,
            onSecretValueChange,
            onWorkerRename,
            onWorkerDelete,
            onScheduleChange,
            onRunWorker,
            onOpenLogs,
            onWorkerEnabledChange,
            onInputBindingChange,
            onOpenDefinition,
            selectedRunId,
            pinnedArtifacts,
            workflowPath,
            onOpenArtifact,
            onPinArtifact,
            onUnpinArtifact,
        )
    }
}
