package com.quameren.desktop.ui.screens.builder

import androidx.lifecycle.ViewModel
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.domain.models.builder.CanvasItemKind
import com.quameren.desktop.domain.models.builder.CanvasPosition
import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.desktop.domain.models.builder.RunStart
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowConnection
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.models.builder.WorkflowExecutionState
import com.quameren.desktop.domain.models.builder.WorkflowPrimaryOutput
import com.quameren.desktop.domain.usecases.builder.WorkflowRunner
import com.quameren.desktop.domain.usecases.builder.itemization.ItemizedRetryPlanner
import com.quameren.desktop.domain.usecases.builder.revisionKeyOf
import com.quameren.desktop.ui.screens.builder.canvas.CanvasNode
import com.quameren.desktop.ui.screens.builder.canvas.CanvasViewport
import com.quameren.workerplugin.sdk.domain.PinnedArtifactRef
import com.quameren.workerplugin.sdk.domain.WorkerStatus
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import java.util.concurrent.ConcurrentHashMap

// ============================================================
// MANAGER VIEW MODEL
// ============================================================
class WorkflowManagerViewModel(
    private val workflowUseCase: WorkflowRunner,
    private val appSettings: ProjectDbStore?,
    private val itemizationUseCase: ItemizedRetryPlanner,

) : ViewModel() {

    private val runJobs = ConcurrentHashMap<String, Job>()
    private val viewports = ConcurrentHashMap<String, CanvasViewport>()

    // Marks the worker as failed, appends the failure to its log and stores the failed execution state.
    private fun withWorkerFailed(
        workerId: String,
        executionState: WorkflowExecutionState,
        tab: WorkflowTabState,
    ): WorkflowTabState {
        // The caller must pass a WorkerFailed state; any other state throws ClassCastException
        // here.
        val failed = executionState as WorkflowExecutionState.WorkerFailed
        val workerStates = tab.workerStates.toMutableMap()
        val worker = workerStates[workerId]
        // An unknown worker id adds no entry, yet the failed execution state below is still
        // stored.
        if (worker != null) {
            val error = failed.error
            workerStates[workerId] = worker.copy(
                status = WorkerStatus.FAILED,
                logs = worker.logs + ("Failed at " + currentTimeLabel() + ": " + failed.error),
                error = error,
            )
        }
        return tab.copy(workerStates = workerStates, executionState = failed)
    }

    private fun workerFailedMessage(workerId: String, executionState: WorkflowExecutionState): Any {
        // Same precondition as withWorkerFailed: a state other than WorkerFailed throws
        // ClassCastException.
        return "Worker failed: " + workerId + " - " + (executionState as WorkflowExecutionState.WorkerFailed).error
    }

    private fun withExecutionState(executionState: WorkflowExecutionState, tab: WorkflowTabState): WorkflowTabState {
        return tab.copy(executionState = executionState)
    }

    private fun withoutExecutionError(tab: WorkflowTabState): WorkflowTabState {
        return tab.copy(executionError = null)
    }

    private fun withExecutionError(message: String, tab: WorkflowTabState): WorkflowTabState {
        return tab.copy(executionError = message)
    }

    private fun withConnectionAdded(
        fromWorkerId: String,
        fromOutput: String,
        toWorkerId: String,
        toInput: String,
        workflow: Workflow,
    ): Workflow {
        return workflow.addConnection(WorkflowConnection(fromWorkerId, fromOutput, toWorkerId, toInput))
    }

    private fun withConnectionRemoved(
        fromWorkerId: String,
        fromOutput: String,
        toWorkerId: String,
        toInput: String,
        workflow: Workflow,
    ): Workflow {
        return workflow.removeConnection(WorkflowConnection(fromWorkerId, fromOutput, toWorkerId, toInput))
    }

    private fun withInputBindingRemoved(workerId: String, inputName: String, workflow: Workflow): Workflow {
        return workflow.removeInputBinding(workerId, inputName)
    }

    private fun withCanvasItemRemoved(itemId: String, workflow: Workflow): Workflow {
        return workflow.removeCanvasItem(itemId)
    }

    // Applies the optional camera center and zoom; [changed] reports whether the workflow instance changed.
    private fun withCamera(
        center: CanvasPosition?,
        zoom: Float?,
        changed: Ref.BooleanRef,
        workflow: Workflow,
    ): Workflow {
        val centered = center?.let { workflow.updateCanvasCameraCenter(it) } ?: workflow
        val zoomed = zoom?.let { centered.updateCanvasZoom(it) } ?: centered
        // Compares references, not equality: a center or zoom update that returns a new but equal
        // instance still counts as changed, and with both arguments null the flag is false.
        changed.element = zoomed !== workflow
        return zoomed
    }

    // The current workflow also becomes the saved one.
    private fun withSavedWorkflow(workflow: Workflow, tab: WorkflowTabState): WorkflowTabState {
        return tab.copy(workflow = workflow, savedWorkflow = workflow)
    }

    private fun withStaticFile(path: String, workflow: Workflow): Workflow {
        return workflow.addCanvasItem(CanvasItemKind.STATIC_FILE, path, position = nextCanvasPosition())
    }

    private fun withStaticFolder(path: String, workflow: Workflow): Workflow {
        return workflow.addCanvasItem(CanvasItemKind.STATIC_FOLDER, path, position = nextCanvasPosition())
    }

    private fun copyDroppedSourceFailedMessage(exception: Exception): Any {
        return "Failed to copy dropped source into project: " + exception.message
    }

    // Moves an existing canvas item, or places the pinned artifact when no item with that id exists yet.
    private fun withPinnedArtifactPlaced(
        x: Float,
        y: Float,
        itemId: String,
        artifact: PinnedArtifact?,
        workflow: Workflow,
    ): Workflow {
        val position = CanvasPosition(x, y)
        // An item with this id already on the canvas is only moved and the artifact is ignored;
        // with no such item and a null artifact the workflow comes back unchanged.
        return if (workflow.canvasItems.any { it.id == itemId }) {
            workflow.updateCanvasItemPosition(itemId, position)
        } else {
            artifact?.let { workflow.upsertPinnedArtifactCanvasItem(it, position) } ?: workflow
        }
    }

    private fun withBoundSourcePlaced(
        workerId: String,
        inputName: String,
        isFolder: Boolean,
        path: String,
        x: Float,
        y: Float,
        workflow: Workflow,
    ): Workflow {
        return workflow.upsertBoundSourceCanvasItem(workerId, inputName, isFolder, path, CanvasPosition(x, y))
    }

    private fun withRunNodePlaced(node: CanvasNode, x: Float, y: Float, workflow: Workflow): Workflow {
        // Destructuring is positional, so the component order of CanvasNode must match the
        // parameter order of upsertRunCanvasItemLayout; reordering its properties would silently
        // swap arguments of the same type.
        val (runId, workflowId, workerId, title, status, startedAt, finishedAt, itemCount, failedCount) = node
        return workflow.upsertRunCanvasItemLayout(
            runId, workflowId, workerId, title, status, startedAt, finishedAt, itemCount, failedCount,
            CanvasPosition(x, y),
        )
    }

    private fun withOutputArtifactPlaced(
        runId: String,
        workerId: String,
        outputName: String,
        path: String,
        x: Float,
        y: Float,
        workflow: Workflow,
    ): Workflow {
        return workflow.upsertOutputArtifactCanvasItem(runId, workerId, outputName, path, CanvasPosition(x, y))
    }

    private fun withWorkerMoved(workerId: String, x: Float, y: Float, workflow: Workflow): Workflow {
        return workflow.updateWorkerCanvasPosition(workerId, CanvasPosition(x, y))
    }

    private fun withPrimaryOutput(workerId: String, outputName: String, workflow: Workflow): Workflow {
        return workflow.setPrimaryOutput(WorkflowPrimaryOutput(workerId, outputName))
    }

    private fun withoutPrimaryOutput(workflow: Workflow): Workflow {
        return workflow.setPrimaryOutput(null)
    }

    private fun withWorkerRunStart(workerId: String, workflow: Workflow): Workflow {
        return workflow.assignRunStart(RunStart.WorkerStart(workerId))
    }

    private fun withWorkflowRunStart(workflow: Workflow): Workflow {
        return workflow.assignRunStart(RunStart.WorkflowStart)
    }

    private fun withUserFiles(workerId: String, inputName: String, files: List<String>, workflow: Workflow): Workflow {
        return workflow.bindUserFiles(workerId, inputName, files)
    }

    private fun withUserFolders(workerId: String, inputName: String, folders: List<String>, workflow: Workflow): Workflow {
        return workflow.bindUserFolders(workerId, inputName, folders)
    }

    private fun withMixedSources(
        workerId: String,
        inputName: String,
        files: List<String>,
        folders: List<String>,
        pinnedArtifacts: List<PinnedArtifact>,
        workflow: Workflow,
    ): Workflow {
        return workflow.bindMixedSources(
            workerId, inputName, files, folders,
            pinnedArtifacts = pinnedArtifacts.map { it.toRef() },
        )
    }

    private fun withDirectInputSourcesAppended(
        workerId: String,
        inputName: String,
        files: List<String>,
        folders: List<String>,
        pinnedArtifacts: List<PinnedArtifact>,
        workflow: Workflow,
    ): Workflow {
        return workflow.appendDirectInputSources(workerId, inputName, files, folders, pinnedArtifacts.map { it.toRef() })
    }

    private fun withDirectInputSourceRemoved(
        workerId: String,
        inputName: String,
        file: String,
        folder: String,
        artifactRef: PinnedArtifactRef,
        workflow: Workflow,
    ): Workflow {
        return workflow.removeDirectInputSource(workerId, inputName, file, folder, artifactRef)
    }

    private fun withItemsCleared(tab: WorkflowTabState): WorkflowTabState {
        // Also ends any loading state and empties the selection, so selected ids never point at
        // cleared items.
        return tab.copy(
            itemsLoading = false,
            itemsSourceId = null,
            itemsError = null,
            items = emptyList(),
            selectedItemIds = emptySet(),
        )
    }

    private fun withItemsLoading(tab: WorkflowTabState): WorkflowTabState {
        return tab.copy(itemsLoading = true)
    }

    private fun withPinnedArtifacts(
        workerId: String,
        inputName: String,
        pinnedArtifacts: List<PinnedArtifact>,
        workflow: Workflow,
    ): Workflow {
        return workflow.bindPinnedArtifacts(workerId, inputName, pinnedArtifacts.map { it.toRef() })
    }

    // Keeps the open detail when it already belongs to the selection.
    private fun withPendingSelection(selection: ControlReadiness.Pending, tab: WorkflowTabState): WorkflowTabState {
        // When the open detail belongs to another selection, a new draft tied to the current
        // workflow revision replaces it.
        val existing = tab.detail?.takeIf { it.key == selection }
        return tab.copy(
            selection = selection,
            detail = existing ?: DetailDraft(selection, revisionKeyOf(tab.workflow)),
        )
    }

    // A route is only attached to a new detail while no item source is set on the outer state.
    private fun withControlSelection(
        key: ControlReadiness.Key,
        control: WorkflowControl?,
        outer: WorkflowTabState,
        tab: WorkflowTabState,
    ): WorkflowTabState {
        // A detail whose key differs from the new selection is discarded, and a fresh draft takes
        // the current workflow's revision key.
        val existing = tab.detail?.takeIf { it.key == key }
        return tab.copy(
            selection = key,
            detail = existing ?: DetailDraft(
                key,
                revisionKeyOf(tab.workflow),
                (control as? WorkflowControl.Route)?.takeIf { outer.itemsSourceId == null },
            ),
        )
    }

    // Opens the route for editing unless the workflow is running or the route is no longer part of it.
    private fun withRouteEdited(route: WorkflowControl.Route, tab: WorkflowTabState): WorkflowTabState {
        // When the workflow is running or the route is missing, the same tab instance is returned
        // unchanged.
        if (!tab.isRunning && tab.workflow.controls.any { it.id == route.id }) {
            val key = ControlReadiness.Key(route.id)
            // The open detail is reused only when both its key and its route id match; otherwise a
            // new draft starts from the current workflow revision.
            val detail = tab.detail?.takeIf { it.key == key && it.route?.id == route.id }
                ?: DetailDraft(key, revisionKeyOf(tab.workflow), route)
            return tab.copy(
                selection = key,
                detail = detail.copy(route = route, validation = null, dirty = true),
            )
        }
        return tab
    }

    private fun withDetailEditing(tab: WorkflowTabState): WorkflowTabState {
        // With no open detail this stays null; opening editing also drops the last validation
        // result.
        return tab.copy(detail = tab.detail?.copy(validation = null, editing = true))
    }

    // Rebuilds the detail for the selected route, or clears the selection when the route is gone.
    private fun withSelectedRouteReloaded(tab: WorkflowTabState): WorkflowTabState {
        // A Pending selection or no selection leaves the tab untouched.
        val key = tab.selection as? ControlReadiness.Key ?: return tab
        // A control that is missing or is not a Route clears both selection and detail.
        val route = tab.workflow.controls.firstOrNull { it.id == key.controlId } as? WorkflowControl.Route
            ?: return tab.copy(selection = null, detail = null)
        // A fresh draft replaces the existing detail, so its edits and dirty state are discarded,
        // and the execution error is cleared as well.
        return tab.copy(
            executionError = null,
            detail = DetailDraft(key, revisionKeyOf(tab.workflow), route),
        )
    }
}
