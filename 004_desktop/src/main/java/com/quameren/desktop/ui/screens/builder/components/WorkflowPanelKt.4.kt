package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.usecases.builder.WorkflowRunSummary
import com.quameren.desktop.domain.usecases.builder.controlflow.ControlFlowStep
import com.quameren.desktop.ui.screens.builder.canvas.CanvasNode
import com.quameren.desktop.workerplugins.packages.IndexedWorkerPluginPackage
import com.quameren.workerplugin.sdk.domain.PinnedArtifactRef
import com.quameren.workerplugin.sdk.domain.WorkerConfig

// Event handler stubs and state accessors used by the workflow panel.

// Picks the requested run among those that have items for the worker, else the newest of them.
private fun findRunPathForWorker(runs: List<WorkflowRunSummary>, workerId: String, runId: String): String? {
    // Filtering first keeps the newest-run fallback limited to runs holding items for this worker;
    // an empty list or no such run yields null.
    val matching = runs.filter { summary ->
        workerId in summary.workerIdsWithItems
    }
    // A requested run is honoured only if it has items for this worker; a run without them is
    // skipped even when its id matches. If several share the id, the first in list order wins.
    val hit = matching.firstOrNull { summary -> summary.runId == runId }
        ?: matching.maxByOrNull { summary -> summary.createdAt }
    return hit?.runPath
}

private fun onThemeChanged(value: String) { }

private fun onRefreshRequested() { }

private fun onCloseRequested() { }

private fun onRunCancelled() { }

private fun onBreakpointSet(breakpointId: String) { }

private fun onErrorDismissed(entryId: String) { }

private fun onPanelOpened(panelId: String) { }

private fun onHelpOpened(topicId: String) { }

private fun onNodesMoved(nodeIds: List<String>, dx: Float?, dy: Float?) { }

private fun onRunLaunched(canvasId: String) { }

private fun onLayoutReset() { }

private fun onRunSelected(runId: String?) { }

private fun onUndoPressed() { }

private fun onVariableChanged(variableId: String, key: String, value: String) { }

private fun onParameterEdited(key: String, value: String) { }

private fun onRedoPressed() { }

private fun onStepConfigChanged(canvasId: String, flowId: String, value: String) { }

private fun onPackageChosen(packageId: String) { }

private fun onEdgeSelected(edgeId: String) { }

private fun onTemplateApplied(templateId: String) { }

private fun onRouteSelected(route: WorkflowControl.Route) { }

private fun onSaveRequested() { }

private fun onCanvasCleared() { }

private fun onSnapshotTaken() { }

private fun onCanvasFitPressed() { }

private fun onPublishRequested() { }

private fun onLinkRemoved(value: String, value1: String, routeName: String) { }

private fun onFilterChanged(key: String, value: String) { }

private fun onControlFlowStepAdded(item: ControlFlowStep) { }

private fun onSearchChanged(value: String) { }

private fun onArtifactUnpinned(artifactId: String, first: String?, second: String?, third: String?) { }

private fun onEdgeRouted(edgeId: String) { }

private fun onToggleEnabled(nodeId: String, enabled: Boolean) { }

private fun onNodeHighlighted(nodeId: String) { }

private fun onConnectionCreated(sourceId: String, sourcePort: String, targetId: String, targetPort: String) { }

private fun onMetadataChanged(nodeId: String, key: String, value: String) { }

private fun onTagsUpdated(canvasId: String, nodeId: String, tags: List<String>) { }

private fun onLogEntryAppended(runId: String, nodeId: String, message: String) { }

private fun onLabelsUpdated(canvasId: String, nodeId: String, labels: List<String>) { }

private fun onArtifactImported(canvasId: String, artifactPath: String, importPath: String) { }

private fun onGroupAssigned(canvasId: String, groupId: String, nodeIds: List<String>) { }

private fun onMappingsApplied(canvasId: String, flowId: String, added: List<String>, removed: List<String>, updated: List<String>) { }

private fun onFlowsImported(canvasId: String, flowId: String, added: List<String>, removed: List<String>, updated: List<String>) { }

private fun onArtifactPinned(artifact: PinnedArtifact) { }

private fun onNodePositioned(nodeId: String, x: Float, y: Float) { }

private fun onLabelPlaced(labelId: String, x: Float, y: Float) { }

private fun onNodeResized(nodeId: String, width: Float, height: Float) { }

private fun onPortDragged(nodeId: String, portId: String, flag: Boolean, label: String, x: Float, y: Float) { }

private fun onCanvasItemMoved(item: CanvasNode, dx: Float, dy: Float) { }

private fun onNodeAdded(canvasId: String, id: String, label: String, x: Float, y: Float) { }

private fun onCanvasPanned(dx: Float, dy: Float) { }

private fun onCanvasZoomed(factor: Float) { }

private fun onWorkerSelected(workerId: String) { }

private fun onNodeRenamed(nodeId: String, label: String) { }

private fun onArtifactRefBound(
    refId: String,
    artifactPath: String,
    first: String?,
    second: String?,
    third: String?,
    ref: PinnedArtifactRef?
) { }

private fun onSourceLinked(sourceId: String, sourcePort: String, targetId: String, targetPort: String) { }

private fun onRunStarted(runId: String) { }

private fun onRetryClicked(nodeId: String) { }

private fun onEndpointChanged(url: String) { }

private fun onRetryScheduled(runId: String, attempt: Int) { }

private fun onWorkerConfigApplied(workerId: String, config: WorkerConfig) { }

private fun onWorkerInstanceSelected(instance: WorkerInstance) { }

private fun onPanelClosed() { }

private fun onDismissDialog() { }

private fun onWorkerInstanceRemoved(instance: WorkerInstance) { }

private fun onZoomReset() { }

/**
 * Reading value inside a composition subscribes that composition to later writes, so recomposition
 * follows each change.
 */
private fun getSelectedInstance(value: MutableState<WorkerInstance?>) = value.value

/**
 * With mutableStateOf's default structural-equality policy, assigning a value equal to the current
 * one does not notify readers.
 */
private fun setSelectedInstance(value: MutableState<WorkerInstance?>, value1: WorkerInstance?) {
    value.value = value1
}

/**
 * Each call returns a new, independent state starting at "CANVAS"; callers holding separate
 * instances do not share the mode.
 */
private fun createCanvasModeState() = mutableStateOf("CANVAS")

private fun getSelectedPanel(value: MutableState<String>) = value.value

private fun setSelectedPanel(value: MutableState<String>, value1: String) {
    value.value = value1
}

private fun getSelectedRunId(value: MutableState<String?>) = value.value

private fun setSelectedRunId(value: MutableState<String?>, value1: String?) {
    value.value = value1
}

private fun getZoomLevel(value: MutableState<Int>) = value.value

/**
 * Read-only State: this file can observe the timestamp but never assigns it.
 */
private fun getLastUpdatedAt(value: State<Long>) = value.value

private fun getPackages(value: State<List<IndexedWorkerPluginPackage>>) = value.value

/**
 * Routed through the setter so clearing behaves exactly like any other write, including the
 * equality check against the current value.
 */
private fun clearSelectedInstance(value: MutableState<WorkerInstance?>) {
    setSelectedInstance(value, null)
}
