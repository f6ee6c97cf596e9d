package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.DpSize
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.toSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.desktop.domain.models.builder.RunStart
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowRunManifest
import com.quameren.desktop.domain.models.builder.WorkflowTemplate
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.usecases.builder.WorkflowInputResolver
import com.quameren.desktop.domain.usecases.builder.WorkflowRunStorageInfo
import com.quameren.desktop.domain.usecases.builder.WorkflowRunSummary
import com.quameren.desktop.domain.usecases.builder.WorkflowValidationResult
import com.quameren.desktop.ui.screens.builder.components.EditorState
import com.quameren.desktop.ui.spotlight.spotlightTarget
import com.quameren.workerplugin.sdk.domain.ArtifactCardinality
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import com.quameren.workerplugin.sdk.domain.PinnedArtifactRef
import java.io.File

/*
 * The builder's canvas page: the workflow's canvas model (buildCanvasState over the live workflow,
 * or over the selected run's snapshot) drawn as worker, Route, Join and artifact cards with their
 * connections, and the toolbar above it. Cards move by dragging their title; a connection is made
 * by clicking an output port (or a source card's "Connect") and then an input port. An input port
 * clicked alone opens its source picker; files dropped on an input port are added to it.
 */

private val WORKER_WIDTH = 260.dp
private val WORKER_HEADER = 56.dp
private val PORT_ROW = 28.dp
private val ARTIFACT_WIDTH = 220.dp
private val ARTIFACT_HEIGHT = 84.dp
private val CONTROL_HEADER = 64.dp
private const val CANVAS_MARGIN = 800f

/** What the next click on an input port connects from. */
private sealed interface PendingSource {
    data class Output(val workerId: String, val port: CanvasPortUiModel) : PendingSource
    data class Artifact(val item: CanvasArtifactNodeUiModel) : PendingSource
    data class ControlPath(val controlId: String, val pathId: String?, val label: String) : PendingSource
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun WorkflowCanvasPage(
    workflow: Workflow?,
    isRunning: Boolean,
    workerStates: Map<String, EditorState>,
    error: String?,
    workerTypeRegistry: WorkerTypeRegistry,
    projectPath: String?,
    runManifests: List<WorkflowRunManifest>,
    runSummaries: List<WorkflowRunSummary>,
    runStorageInfos: List<WorkflowRunStorageInfo>,
    unreadableRuns: Map<String, String>,
    runHistoryTotalCount: Int,
    runHistoryHasOlder: Boolean,
    runHistoryLoading: Boolean,
    selectedRunId: String?,
    pinnedArtifacts: List<PinnedArtifact>,
    builtVersionsByPlugin: Map<String, List<Int>>,
    resolvedVersionsByPlugin: Map<String, Int>,
    onAssignRunStart: (String) -> Unit,
    onSwitchWorkerVersion: (String, Int) -> Unit,
    onUseWorkflowStart: () -> Unit,
    onSelectRun: (String) -> Unit,
    onLoadOlderRuns: () -> Unit,
    onRenameWorkflow: (String) -> Unit,
    workflowTemplates: List<WorkflowTemplate>,
    onSaveWorkflowAsTemplate: ((String, String, Boolean, String) -> Unit)?,
    onOpenLibrary: () -> Unit,
    onOpenFlowControls: () -> Unit,
    onAddStaticFile: () -> Unit,
    onAddStaticFolder: () -> Unit,
    onDropSources: (List<String>, Float, Float) -> Unit,
    canSelectFile: Boolean,
    canSelectFolder: Boolean,
    onRunWorkflow: () -> Unit,
    onAutomateWorkflow: () -> Unit,
    onStopWorkflow: () -> Unit,
    onPinOutputPort: (String, String, String) -> Unit,
    onPromoteOutputPort: (String, String, String) -> Unit,
    onMarkPrimaryOutput: (String, String) -> Unit,
    onClearPrimaryOutput: () -> Unit,
    onOpenWorkerConfig: (String) -> Unit,
    onOpenControl: (String) -> Unit,
    onOpenWorkerLogs: (String) -> Unit,
    onOpenWorkerInBuilder: (String) -> Unit,
    onViewWorkerInLibrary: (String) -> Unit,
    onAddPortConnection: (String, String, String, String) -> Unit,
    onAddControlConnection: (String, String, String, String) -> Unit,
    onRemoveControlConnection: (String) -> Unit,
    onBindFileToInput: (String, String, String) -> Unit,
    onBindFilesToInput: (String, String, List<String>) -> Unit,
    onBindFolderToInput: (String, String, String) -> Unit,
    onBindFoldersToInput: (String, String, List<String>) -> Unit,
    onBindPinnedArtifactToInput: (String, String, String) -> Unit,
    onBindPinnedArtifactsToInput: (String, String, List<String>) -> Unit,
    onBindMixedSourcesToInput: (String, String, List<String>, List<String>, List<String>) -> Unit,
    onAppendDirectSourcesToInput: (String, String, List<String>, List<String>, List<String>) -> Unit,
    onMoveCanvasItem: (String, Float, Float) -> Unit,
    onMoveCanvasWorker: (String, Float, Float) -> Unit,
    onMoveCanvasControl: (String, Float, Float) -> Unit,
    onMoveBoundSource: (String, String, Boolean, String, Float, Float) -> Unit,
    onMoveRunCanvasItem: (CanvasNode, Float, Float) -> Unit,
    onMoveOutputArtifact: (String, String, String, Float, Float) -> Unit,
    onViewportCenterChanged: (Float, Float) -> Unit,
    onZoomChanged: (Float) -> Unit,
    onRemoveCanvasItem: (String) -> Unit,
    onRemoveInputBinding: (String, String) -> Unit,
    onRemoveDirectInputSource: (String, String, String, String, String, PinnedArtifactRef) -> Unit,
    onRemovePortConnection: (String, String, String, String) -> Unit,
    onDeleteWorker: (String) -> Unit,
    onSaveWorkerAsTemplate: (String) -> Unit,
    onUnpinArtifact: (String) -> Unit,
    onOpenPath: (String) -> Unit,
    onRevealPath: (String) -> Unit,
    onClearError: () -> Unit,
    viewport: CanvasViewport,
    modifier: Modifier = Modifier,
    analytics: AnalyticsTracker,
) {
    if (workflow == null) {
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Open or create a workflow to see its canvas.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        return
    }
    val projectDir = projectPath?.let(::File)
    // The selected run's manifest is shown in place of the live workflow; without a selection the
    // newest run's outputs and control states are restored onto the live canvas.
    val snapshot = runManifests.firstOrNull { it.runId == selectedRunId }
    val restoredRun = snapshot ?: runManifests.maxByOrNull { it.createdAt }
    val model = remember(
        workflow, workerStates, isRunning, snapshot, restoredRun, pinnedArtifacts,
        builtVersionsByPlugin, resolvedVersionsByPlugin, projectPath,
    ) {
        buildWorkflowCanvasModel(
            workflow, workerTypeRegistry, workerStates, isRunning, snapshot, restoredRun,
            pinnedArtifacts, builtVersionsByPlugin, resolvedVersionsByPlugin, projectDir,
        )
    }
    val readOnly = isRunning || model.isHistoricalRun
    var pending by remember(workflow.id) { mutableStateOf<PendingSource?>(null) }
    var notice by remember(workflow.id) { mutableStateOf<String?>(null) }
    // The input port whose sources the source picker chooses (worker id and port).
    var sourcePicker by remember(workflow.id) { mutableStateOf<Pair<String, CanvasPortUiModel>?>(null) }
    val dragOffsets = remember(workflow.id) { mutableStateMapOf<String, Offset>() }
    // Where each Route path's and Join's output handle sits inside its node, in canvas units.
    val handleOffsets = remember(workflow.id) { mutableStateMapOf<String, Offset>() }
    // Where each port row sits on the canvas, measured as laid out (canvas units).
    val portAnchors = remember(workflow.id) { mutableStateMapOf<CanvasPortAnchorKey, Offset>() }
    val contentCoordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val anchorSizes = model.workerNodes.associate { it.id to DpSize(WORKER_WIDTH, PORT_ROW) }
    val onPortMeasured: (String, CanvasPortDirection, String, Offset) -> Unit = PortAnchorUpdater(anchorSizes, portAnchors)
    LaunchedEffect(model) { dragOffsets.clear() }

    Column(modifier.testTag("workflow_canvas")) {
        CanvasToolbar(
            workflow, model, isRunning, readOnly, runSummaries, runStorageInfos, unreadableRuns,
            runHistoryTotalCount, runHistoryHasOlder, runHistoryLoading, selectedRunId,
            workflowTemplates, onSaveWorkflowAsTemplate, onRenameWorkflow, onSelectRun, onLoadOlderRuns,
            onUseWorkflowStart, onOpenLibrary, onOpenFlowControls, onAddStaticFile, onAddStaticFolder,
            canSelectFile, canSelectFolder, onRunWorkflow, onAutomateWorkflow, onStopWorkflow,
            onClearPrimaryOutput, viewport, onZoomChanged,
        )
        val message = error ?: notice
        if (message != null) {
            Row(
                Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.errorContainer).padding(horizontal = 12.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(message, color = MaterialTheme.colorScheme.onErrorContainer, modifier = Modifier.weight(1f))
                TextButton(onClick = { if (error != null) onClearError() else notice = null }) { Text("Dismiss") }
            }
        }
        sourcePicker?.let { (workerId, port) ->
            val bound = model.staticArtifactNodes.filter { it.boundToWorkerId == workerId && it.boundToInputPortId == port.id }
            SourcePickerDialog(port.label, sourceOptions(model.staticArtifactNodes), sourceOptions(bound).map { it.id }.toSet(), { sourcePicker = null }) { chosen ->
                sourcePicker = null
                val files = chosen.flatMap { it.userFilePaths() }
                val folders = chosen.flatMap { it.userFolderPaths() }
                val pins = chosen.flatMap { it.pinnedArtifactIds() }
                val target = CanvasConnectionTarget(workerId, port.id, port.label, port.kind, port.cardinality, port.formats, port.connectionSourceCount, port.bindingSourceCount)
                notice = validateStaticSource(chosen.size, target)
                when {
                    notice != null -> Unit
                    folders.isEmpty() && pins.isEmpty() -> onBindFilesToInput(workerId, port.id, files)
                    files.isEmpty() && pins.isEmpty() -> onBindFoldersToInput(workerId, port.id, folders)
                    files.isEmpty() && folders.isEmpty() -> onBindPinnedArtifactsToInput(workerId, port.id, pins)
                    else -> onBindMixedSourcesToInput(workerId, port.id, files, folders, pins)
                }
            }
        }
        pending?.let { source ->
            Row(
                Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.secondaryContainer).padding(horizontal = 12.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val what = when (source) {
                    is PendingSource.Output -> "output ${source.port.label}"
                    is PendingSource.Artifact -> source.item.title
                    is PendingSource.ControlPath -> source.label
                }
                val target = if (source is PendingSource.ControlPath) "a worker's title" else "an input port"
                Text("Connecting from $what: click $target.", modifier = Modifier.weight(1f))
                TextButton(onClick = { pending = null }) { Text("Cancel") }
            }
        }

        val density = LocalDensity.current
        val zoom = viewport.zoom
        // Scroll, layout and camera of this workflow's canvas.
        val controller = remember(workflow.id) { CanvasViewState(viewport.zoom, viewport.cameraCenter) }
        val horizontal = controller.horizontalScroll
        val vertical = controller.verticalScroll
        val extents = CanvasContentExtents(
            minOf(
                model.workerNodes.minOfOrNull { it.position.x } ?: 0f,
                (model.staticArtifactNodes + model.outputArtifactNodes).minOfOrNull { it.position.x } ?: 0f,
                (model.routeNodes.map { it.position } + model.joinNodes.map { it.position }).minOfOrNull { it.x } ?: 0f,
            ),
            minOf(
                model.workerNodes.minOfOrNull { it.position.y } ?: 0f,
                (model.staticArtifactNodes + model.outputArtifactNodes).minOfOrNull { it.position.y } ?: 0f,
                (model.routeNodes.map { it.position } + model.joinNodes.map { it.position }).minOfOrNull { it.y } ?: 0f,
            ),
            CANVAS_MARGIN + maxOf(
                model.workerNodes.maxOfOrNull { it.position.x + WORKER_WIDTH.value } ?: 0f,
                (model.staticArtifactNodes + model.outputArtifactNodes).maxOfOrNull { it.position.x + ARTIFACT_WIDTH.value } ?: 0f,
                (model.routeNodes.map { it.position } + model.joinNodes.map { it.position }).maxOfOrNull { it.x + 320f } ?: 0f,
            ),
            CANVAS_MARGIN + maxOf(
                model.workerNodes.maxOfOrNull { it.position.y + workerHeight(it).value } ?: 0f,
                (model.staticArtifactNodes + model.outputArtifactNodes).maxOfOrNull { it.position.y + ARTIFACT_HEIGHT.value } ?: 0f,
                (model.routeNodes.map { it.position } + model.joinNodes.map { it.position }).maxOfOrNull { it.y + 200f } ?: 0f,
            ),
        )
        var viewportSize by remember { mutableStateOf(DpSize.Zero) }
        val zoomState = rememberUpdatedState(zoom)
        // Canvas units the viewport shows at this zoom.
        val visibleWidth = viewportSize.width.value / zoom
        val visibleHeight = viewportSize.height.value / zoom
        val dragCount = remember { mutableStateOf(0) }
        SideEffect { dragCount.value = dragOffsets.size }
        val relayoutPending = remember(workflow.id) { mutableStateOf(false) }
        val layout = controller.selection ?: CanvasControls.computeOffset(extents, visibleWidth, visibleHeight)
        LaunchedEffect(controller, viewportSize) {
            if (controller.selection == null && viewportSize != DpSize.Zero) {
                controller.selection = CanvasControls.computeOffset(extents, visibleWidth, visibleHeight)
            }
        }
        // First showing: the stored camera center, else the content's top-left corner.
        LaunchedEffect(controller, controller.selection != null) {
            if (controller.selection != null) {
                with(density) {
                    ScrollToPositionAction(
                        controller, (viewportSize.width / 2).toPx(), (viewportSize.height / 2).toPx(), density, density, zoomState, extents,
                    ).invoke(this@LaunchedEffect)
                }
            }
        }
        // A changed workflow relays the canvas out (it may shrink); growth while it is shown
        // scrolls along, so the nodes stay where the user sees them.
        LaunchedEffect(model) { relayoutPending.value = true }
        LaunchedEffect(extents, visibleWidth, visibleHeight, dragCount.value) {
            ScrollDeltaDispatcher(true, controller, extents, visibleWidth, visibleHeight, density, relayoutPending, dragCount).invoke(this)
            EdgeScrollDispatcher(controller, extents, visibleWidth, visibleHeight, density, dragCount).invoke(this)
        }
        // The camera center (canvas units) follows every scroll and zoom.
        val sink = remember(workflow.id) { DragEventSink() }
        val onCenter = rememberUpdatedState(onViewportCenterChanged)
        LaunchedEffect(controller, viewportSize) {
            PositionSnapshotCollector(
                controller, viewportSize.width.value / 2f, viewportSize.height.value / 2f, density, zoomState, sink, onCenter,
            ).invoke(this)
        }
        // Files dropped from the desktop land as canvas sources where they were dropped.
        val dropActive = remember { mutableStateOf(false) }
        val dropHovered = remember { mutableStateOf(false) }
        val acceptsDrop = rememberUpdatedState(!readOnly)
        val onFilesDropped = rememberUpdatedState<(List<String>, Float?, Float?) -> Unit> { paths, x, y ->
            val fallback = sink.fallbackDropPosition() ?: Offset(40f, 40f)
            // The drop point is measured on the laid-out canvas, whose point (0, 0) sits at the
            // origin shift.
            val at = Offset(x?.minus(layout.originShift.x) ?: fallback.x, y?.minus(layout.originShift.y) ?: fallback.y)
            // Files dropped on an input port are added to what it reads, project files by their
            // project-relative path; elsewhere they land as canvas sources.
            val port = portAnchors.entries.firstOrNull { (key, anchor) ->
                key.direction == PortDirection.INPUT && at.x in anchor.x..anchor.x + WORKER_WIDTH.value && kotlin.math.abs(at.y - anchor.y) <= PORT_ROW.value / 2f
            }?.key
            if (port != null) {
                val (folders, files) = paths.partition { File(it).isDirectory }.toList().map { list ->
                    list.map { path -> projectDir?.let { File(path).relativeToOrNull(it)?.invariantSeparatorsPath?.takeUnless { rel -> rel.startsWith("..") } } ?: path }
                }
                onAppendDirectSourcesToInput(port.workerId, port.portId, files, folders, emptyList())
            } else {
                onDropSources(paths, at.x, at.y)
            }
            analytics.track(AnalyticsEvent.CANVAS_SOURCES_DROPPED, mapOf("count" to paths.size))
        }
        val fileDrop = remember(sink, density) { FileDropTarget(dropActive, dropHovered, sink, density, acceptsDrop, zoomState, onFilesDropped) }
        Box(
            Modifier.weight(1f).fillMaxWidth().clipToBounds()
                .onGloballyPositioned { coordinates ->
                    val area = coordinates.boundsInRoot()
                    sink.bounds = area
                    sink.startOffset = area.topLeft
                    sink.size = with(density) { DpSize(coordinates.size.width.toDp(), coordinates.size.height.toDp()) }
                    viewportSize = sink.size ?: DpSize.Zero
                    sink.horizontal = horizontal
                    sink.vertical = vertical
                    sink.zoom = zoom
                }
                .dragAndDropTarget(shouldStartDragAndDrop = { !readOnly }, target = fileDrop)
                .border(if (dropHovered.value) 2.dp else 0.dp, if (dropHovered.value) MaterialTheme.colorScheme.primary else Color.Transparent)
                .background(MaterialTheme.colorScheme.surfaceContainerLowest)
                // Dragging the empty canvas pans it; card drags consume their moves and do not pan.
                .pointerInput(horizontal, vertical, dragOffsets) {
                    awaitPointerEventScope { invokeWithScope({ dragOffsets.isNotEmpty() }, { false }, horizontal, vertical) }
                }
                .horizontalScroll(horizontal).verticalScroll(vertical),
        ) {
            Box(Modifier.requiredSize(layout.size.width * zoom, layout.size.height * zoom)) {
                Box(
                    // The unscaled canvas is laid out from the top-left even where it is larger
                    // than its zoomed-out frame.
                    Modifier.wrapContentSize(Alignment.TopStart, unbounded = true).requiredSize(layout.size)
                        .graphicsLayer(scaleX = zoom, scaleY = zoom, transformOrigin = TransformOrigin(0f, 0f))
                        .clickable(enabled = pending != null) { pending = null },
                ) {
                  // Canvas point (0, 0) sits at the layout's origin shift.
                  Box(
                    Modifier.offset(layout.originShift.x.dp, layout.originShift.y.dp).requiredSize(layout.size)
                        .onGloballyPositioned { contentCoordinates.value = it },
                  ) {
                    CanvasEdges(model, dragOffsets, handleOffsets, portAnchors, density.density, readOnly, onRemovePortConnection, onRemoveControlConnection, analytics)
                    model.staticArtifactNodes.forEach { item ->
                        ArtifactCard(
                            item, dragOffsets, density.density, readOnly, pending,
                            onStartConnect = { pending = PendingSource.Artifact(item) },
                            onMoved = { x, y -> moveArtifact(item, x, y, onMoveRunCanvasItem, onMoveOutputArtifact, onMoveBoundSource, onMoveCanvasItem) },
                            onOpenPath = onOpenPath, onRevealPath = onRevealPath,
                            onRemove = {
                                when {
                                    item.kind == CanvasSourceKind.PINNED_ARTIFACT && item.boundToWorkerId != null && item.pinnedArtifactRef != null ->
                                        onRemoveDirectInputSource(item.boundToWorkerId, item.boundToInputPortId.orEmpty(), "", item.title, item.pinnedArtifactId.orEmpty(), item.pinnedArtifactRef)
                                    item.kind == CanvasSourceKind.PINNED_ARTIFACT && item.pinnedArtifactId != null -> onUnpinArtifact(item.pinnedArtifactId)
                                    item.boundToWorkerId != null && item.boundToInputPortId != null -> onRemoveInputBinding(item.boundToWorkerId, item.boundToInputPortId)
                                    item.canvasItemId != null -> onRemoveCanvasItem(item.canvasItemId)
                                }
                            },
                            outputActions = null,
                        )
                    }
                    model.outputArtifactNodes.forEach { item ->
                        ArtifactCard(
                            item, dragOffsets, density.density, readOnly = false, pending = pending,
                            onStartConnect = null,
                            onMoved = { x, y -> moveArtifact(item, x, y, onMoveRunCanvasItem, onMoveOutputArtifact, onMoveBoundSource, onMoveCanvasItem) },
                            onOpenPath = onOpenPath, onRevealPath = onRevealPath,
                            onRemove = null,
                            outputActions = item.pinRequest?.let { request ->
                                listOf(
                                    "Pin output" to { onPinOutputPort(request.runId, request.workerId, request.outputPortId) },
                                    "Save to project" to { onPromoteOutputPort(request.runId, request.workerId, request.outputPortId) },
                                    if (item.isExplicitPrimaryResult) "Clear primary result" to onClearPrimaryOutput
                                    else "Mark as primary result" to { onMarkPrimaryOutput(request.workerId, request.outputPortId) },
                                )
                            },
                        )
                    }
                    model.routeNodes.forEach { route ->
                        val key = "control:${route.id}"
                        val at = dragOffsets.shifted(key, route.position, density.density)
                        CanvasRouteNode(
                            route,
                            onOpen = { onOpenControl(route.id) },
                            connectionEnabled = !readOnly,
                            onConnectionDragStart = { pathId, _ ->
                                val path = route.paths.firstOrNull { it.id == pathId }
                                pending = PendingSource.ControlPath(route.id, pathId, listOfNotNull(route.title, path?.label).joinToString(" · "))
                            },
                            onConnectionHandleMeasured = { pathId, offset -> handleOffsets["${route.id}/$pathId"] = offset },
                            modifier = Modifier.offset(at.x.dp, at.y.dp)
                                .dragToMove(key, route.runLayoutRef != null || !readOnly, route.position, dragOffsets, density.density) { x, y ->
                                    route.runLayoutRef?.let { onMoveRunCanvasItem(it, x, y) } ?: onMoveCanvasControl(route.id, x, y)
                                },
                        )
                    }
                    model.joinNodes.forEach { join ->
                        val key = "control:${join.id}"
                        val at = dragOffsets.shifted(key, join.position, density.density)
                        CanvasJoinNode(
                            join,
                            onOpen = { onOpenControl(join.id) },
                            connectionEnabled = !readOnly,
                            onConnectionDragStart = { pending = PendingSource.ControlPath(join.id, null, join.title) },
                            onConnectionHandleMeasured = { offset -> handleOffsets["${join.id}/"] = offset },
                            modifier = Modifier.offset(at.x.dp, at.y.dp)
                                .dragToMove(key, join.runLayoutRef != null || !readOnly, join.position, dragOffsets, density.density) { x, y ->
                                    join.runLayoutRef?.let { onMoveRunCanvasItem(it, x, y) } ?: onMoveCanvasControl(join.id, x, y)
                                },
                        )
                    }
                    model.workerNodes.forEach { node ->
                        WorkerCard(
                            node, dragOffsets, density.density, readOnly, pending,
                            onPortMeasured = { direction, portId, coordinates ->
                                contentCoordinates.value?.takeIf { it.isAttached && coordinates.isAttached }?.let { content ->
                                    val topLeft = content.localPositionOf(coordinates, Offset.Zero)
                                    onPortMeasured(node.id, direction, portId, Offset(topLeft.x / density.density, topLeft.y / density.density))
                                }
                            },
                            onTitleClick = {
                                val source = pending as? PendingSource.ControlPath
                                if (source != null) {
                                    onAddControlConnection(source.controlId, source.pathId.orEmpty(), node.id, "")
                                    analytics.track(AnalyticsEvent.CONNECTION_CREATED, mapOf("kind" to "control"))
                                    pending = null
                                } else {
                                    onOpenWorkerConfig(node.id)
                                }
                            },
                            onOutputClick = { port -> pending = PendingSource.Output(node.id, port) },
                            onInputClick = { port ->
                                when (val source = pending) {
                                    is PendingSource.Output -> {
                                        val from = model.workerNodes.firstOrNull { it.id == source.workerId }
                                        val refs = model.connectionItems.map {
                                            CanvasConnectionRef(it.fromWorkerId, it.fromOutputPortId, it.toWorkerId, it.toInputPortId)
                                        }
                                        val problem = validateConnection(
                                            CanvasConnectionSource(source.workerId, source.port.id, source.port.label, source.port.kind, source.port.cardinality, source.port.formats),
                                            CanvasConnectionTarget(node.id, port.id, port.label, port.kind, port.cardinality, port.formats, port.connectionSourceCount, port.bindingSourceCount),
                                            refs,
                                        )
                                        if (from == null || problem != null) {
                                            notice = problem ?: "The source worker is no longer on the canvas."
                                        } else {
                                            onAddPortConnection(source.workerId, source.port.id, node.id, port.id)
                                            analytics.track(AnalyticsEvent.CONNECTION_CREATED, mapOf("kind" to "port"))
                                        }
                                        pending = null
                                    }
                                    is PendingSource.Artifact -> {
                                        val item = source.item
                                        val path = item.openPath ?: item.pathLabel
                                        // An input that takes one source gets this one; one that
                                        // takes many gets it beside those it reads.
                                        if (port.cardinality == ArtifactCardinality.SINGLE) {
                                            when (item.kind) {
                                                CanvasSourceKind.STATIC_FILE -> onBindFileToInput(node.id, port.id, path)
                                                CanvasSourceKind.STATIC_FOLDER -> onBindFolderToInput(node.id, port.id, path)
                                                CanvasSourceKind.PINNED_ARTIFACT -> item.pinnedArtifactId?.let { onBindPinnedArtifactToInput(node.id, port.id, it) }
                                                CanvasSourceKind.OUTPUT_ARTIFACT -> Unit
                                            }
                                        } else {
                                            onAppendDirectSourcesToInput(
                                                node.id, port.id,
                                                listOf(path).filter { item.kind == CanvasSourceKind.STATIC_FILE },
                                                listOf(path).filter { item.kind == CanvasSourceKind.STATIC_FOLDER },
                                                listOfNotNull(item.pinnedArtifactId),
                                            )
                                        }
                                        analytics.track(AnalyticsEvent.CONNECTION_CREATED, mapOf("kind" to "source"))
                                        pending = null
                                    }
                                    null -> sourcePicker = node.id to port
                                    else -> Unit
                                }
                            },
                            onMoved = { x, y -> node.runLayoutRef?.let { onMoveRunCanvasItem(it, x, y) } ?: onMoveCanvasWorker(node.id, x, y) },
                            menu = listOfNotNull(
                                CanvasMenuAction("Configure", Icons.Default.Settings, { onOpenWorkerConfig(node.id) }),
                                CanvasMenuAction("Show logs", Icons.AutoMirrored.Filled.List, { onOpenWorkerLogs(node.id) }),
                                CanvasMenuAction("Run from here", Icons.Default.PlayArrow, { onAssignRunStart(node.id) }).takeIf { !readOnly },
                                CanvasMenuAction("Open in worker designer", Icons.Default.Edit, { onOpenWorkerInBuilder(node.id) }).takeIf { !readOnly },
                                CanvasMenuAction("View in library", Icons.Default.Info, { onViewWorkerInLibrary(node.id) }),
                                CanvasMenuAction("Save as template", Icons.Default.Star, { onSaveWorkerAsTemplate(node.id) }).takeIf { !readOnly },
                                CanvasMenuAction("Delete", Icons.Default.Delete, { onDeleteWorker(node.id) }, destructive = true).takeIf { !readOnly },
                            ),
                            portMenuFor = { workerId, portId, direction ->
                                if (readOnly) emptyList() else portMenuActions(model, workerId, portId, direction, onRemovePortConnection, onRemoveInputBinding, analytics)
                            },
                            onOpenDebug = node.debugArtifactsPath?.let { path -> { onRevealPath(path) } },
                            onSwitchVersion = if (readOnly) null else { version -> onSwitchWorkerVersion(node.id, version) },
                        )
                    }
                  }
                }
            }
        }
    }
}

/** The canvas's file, folder and pinned sources as the source picker lists them, each once. */
private fun sourceOptions(items: List<CanvasArtifactNodeUiModel>): List<CanvasStaticSourceOption> = items
    .filter { it.kind == CanvasSourceKind.STATIC_FILE || it.kind == CanvasSourceKind.STATIC_FOLDER || it.pinnedArtifactId != null }
    .map { item ->
        val path = item.openPath ?: item.pathLabel
        CanvasStaticSourceOption(
            id = item.pinnedArtifactId ?: "${item.kind}:$path",
            kind = item.kind,
            artifactKind = item.artifactKind,
            format = item.format,
            path = path,
            pinnedArtifactId = item.pinnedArtifactId,
            isBroken = item.isBroken,
            bindingGroup = when (item.kind) {
                CanvasSourceKind.STATIC_FOLDER -> CanvasSourcePickerSourceCategory.USER_FOLDERS
                CanvasSourceKind.PINNED_ARTIFACT -> CanvasSourcePickerSourceCategory.PINNED_ARTIFACTS
                else -> CanvasSourcePickerSourceCategory.USER_FILES
            },
            label = item.title,
        )
    }
    .distinctBy { it.id }

/** Chooses the sources of one input among [options], grouped as files, folders and pinned artifacts; [bound] start checked. */
@Composable
private fun SourcePickerDialog(
    portLabel: String,
    options: List<CanvasStaticSourceOption>,
    bound: Set<String>,
    onDismiss: () -> Unit,
    onBind: (List<CanvasStaticSourceOption>) -> Unit,
) {
    var selected by remember { mutableStateOf(bound) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Sources of $portLabel") },
        text = {
            Column(Modifier.verticalScroll(androidx.compose.foundation.rememberScrollState())) {
                if (options.isEmpty()) Text("Add files or folders to the canvas, or pin a run output, to bind them here.")
                options.groupBy { it.bindingGroup }.forEach { (group, members) ->
                    Text(
                        when (group) {
                            CanvasSourcePickerSourceCategory.USER_FILES -> "Files"
                            CanvasSourcePickerSourceCategory.USER_FOLDERS -> "Folders"
                            CanvasSourcePickerSourceCategory.PINNED_ARTIFACTS -> "Pinned artifacts"
                        },
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                    members.forEach { option ->
                        CanvasSourceItemContent(selected, option) { selected = if (it.id in selected) selected - it.id else selected + it.id }.Content()
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { onBind(options.filter { it.id in selected }) }) { Text("Bind") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/** The canvas model of [workflow] with its validation and input inspection, as the page shows it. */
fun buildWorkflowCanvasModel(
    workflow: Workflow,
    registry: WorkerTypeRegistry,
    workerStates: Map<String, EditorState>,
    isRunning: Boolean,
    snapshot: WorkflowRunManifest?,
    restoredRun: WorkflowRunManifest?,
    pinnedArtifacts: List<PinnedArtifact>,
    builtVersionsByPlugin: Map<String, List<Int>>,
    resolvedVersionsByPlugin: Map<String, Int>,
    projectDir: File?,
): WorkflowCanvasUiModel {
    // An inspection that fails (a workflow the planner cannot read) still leaves the canvas drawn,
    // only without port issues and source counts.
    val inspection = runCatching { WorkflowInputResolver(registry).resolve(workflow, projectDir, pinnedArtifacts) }.getOrNull()
    return buildCanvasState(
        workflow,
        registry,
        workerStates,
        inspection?.validation ?: WorkflowValidationResult(emptyList()),
        inspection?.inputPorts.orEmpty(),
        isRunning,
        snapshot,
        restoredRun,
        pinnedArtifacts,
        builtVersionsByPlugin,
        resolvedVersionsByPlugin,
        projectDir,
    )
}


/** A port's links as removal actions: each connection, and for an input its file and folder sources. */
private fun portMenuActions(
    model: WorkflowCanvasUiModel,
    workerId: String,
    portId: String,
    direction: PortDirection,
    onRemovePortConnection: (String, String, String, String) -> Unit,
    onRemoveInputBinding: (String, String) -> Unit,
    analytics: AnalyticsTracker,
): List<CanvasMenuAction> {
    val links = model.connectionItems.filter {
        if (direction == PortDirection.INPUT) it.toWorkerId == workerId && it.toInputPortId == portId
        else it.fromWorkerId == workerId && it.fromOutputPortId == portId
    }
    val removals = links.map { link ->
        val other = if (direction == PortDirection.INPUT) "from ${link.from.workerLabel}.${link.from.portLabel}" else "to ${link.to.workerLabel}.${link.to.portLabel}"
        CanvasMenuAction("Remove link $other", Icons.Default.Delete, {
            onRemovePortConnection(link.fromWorkerId, link.fromOutputPortId, link.toWorkerId, link.toInputPortId)
            analytics.track(AnalyticsEvent.CONNECTION_REMOVED, mapOf("kind" to "port"))
        }, destructive = true)
    }
    val port = model.workerNodes.firstOrNull { it.id == workerId }?.inputPorts?.firstOrNull { it.id == portId }
    val sources = if (direction == PortDirection.INPUT && port != null && port.bindingSourceCount > 0) {
        listOf(CanvasMenuAction("Remove file and folder sources", Icons.Default.Delete, { onRemoveInputBinding(workerId, portId) }, destructive = true))
    } else {
        emptyList()
    }
    return removals + sources
}

private fun workerHeight(node: CanvasWorkerNodeUiModel): Dp =
    WORKER_HEADER + PORT_ROW * (node.inputPorts.size + node.outputPorts.size) + 64.dp

private fun SnapshotStateMap<String, Offset>.shifted(key: String, position: CanvasNodePosition, density: Float): Offset {
    val drag = this[key] ?: Offset.Zero
    return Offset(position.x + drag.x / density, position.y + drag.y / density)
}

private fun moveArtifact(
    item: CanvasArtifactNodeUiModel,
    x: Float,
    y: Float,
    onMoveRunCanvasItem: (CanvasNode, Float, Float) -> Unit,
    onMoveOutputArtifact: (String, String, String, Float, Float) -> Unit,
    onMoveBoundSource: (String, String, Boolean, String, Float, Float) -> Unit,
    onMoveCanvasItem: (String, Float, Float) -> Unit,
) {
    val layout = item.outputLayoutRef
    when {
        layout != null -> onMoveOutputArtifact(layout.runId, layout.workerId, layout.outputPortId, x, y)
        item.runLayoutRef != null -> onMoveRunCanvasItem(item.runLayoutRef, x, y)
        item.canvasItemId != null -> onMoveCanvasItem(item.canvasItemId, x, y)
        item.boundToWorkerId != null && item.boundToInputPortId != null && item.openPath != null ->
            onMoveBoundSource(item.boundToWorkerId, item.boundToInputPortId, item.kind == CanvasSourceKind.STATIC_FOLDER, item.openPath, x, y)
    }
}

/** Drags a card by its title; the drop reports the new top-left corner in canvas units. */
private fun Modifier.dragToMove(
    key: String,
    enabled: Boolean,
    position: CanvasNodePosition,
    dragOffsets: SnapshotStateMap<String, Offset>,
    density: Float,
    onMoved: (Float, Float) -> Unit,
): Modifier = if (!enabled) this else pointerInput(key, position) {
    detectDragGestures(
        onDragEnd = {
            val moved = dragOffsets.shifted(key, position, density)
            onMoved(moved.x, moved.y)
        },
        onDragCancel = { dragOffsets.remove(key) },
    ) { change, amount ->
        change.consume()
        dragOffsets[key] = (dragOffsets[key] ?: Offset.Zero) + amount
    }
}

@Composable
private fun BoxScope.CanvasEdges(
    model: WorkflowCanvasUiModel,
    dragOffsets: SnapshotStateMap<String, Offset>,
    handleOffsets: Map<String, Offset>,
    portAnchors: Map<CanvasPortAnchorKey, Offset>,
    density: Float,
    readOnly: Boolean,
    onRemovePortConnection: (String, String, String, String) -> Unit,
    onRemoveControlConnection: (String) -> Unit,
    analytics: AnalyticsTracker,
) {
    val workers = model.workerNodes.associateBy { it.id }
    val controls = (model.routeNodes.map { it.id to it.position } + model.joinNodes.map { it.id to it.position }).toMap()
    fun outputAnchor(workerId: String, portId: String): Offset? {
        portAnchors[CanvasPortAnchorKey(workerId, PortDirection.OUTPUT, portId)]?.let { return it }
        val node = workers[workerId] ?: return null
        val index = node.outputPorts.indexOfFirst { it.id == portId }.takeIf { it >= 0 } ?: return null
        val at = dragOffsets.shifted("worker:$workerId", node.position, density)
        return Offset(at.x + WORKER_WIDTH.value, at.y + WORKER_HEADER.value + PORT_ROW.value * (node.inputPorts.size + index + 0.5f))
    }
    fun inputAnchor(workerId: String, portId: String?): Offset? {
        portId?.let { id -> portAnchors[CanvasPortAnchorKey(workerId, PortDirection.INPUT, id)] }?.let { return it }
        val node = workers[workerId] ?: return null
        val at = dragOffsets.shifted("worker:$workerId", node.position, density)
        val index = node.inputPorts.indexOfFirst { it.id == portId }
        return if (index < 0) Offset(at.x, at.y + WORKER_HEADER.value / 2f)
        else Offset(at.x, at.y + WORKER_HEADER.value + PORT_ROW.value * (index + 0.5f))
    }
    fun controlAnchor(controlId: String, handle: String?): Offset? {
        val position = controls[controlId] ?: return null
        val at = dragOffsets.shifted("control:$controlId", position, density)
        // A control's outgoing edge starts at its measured output handle, its incoming edge at
        // the left of its title row.
        val offset = handle?.let { handleOffsets["$controlId/$it"] }
        return if (offset != null) Offset(at.x + offset.x, at.y + offset.y) else Offset(at.x, at.y + CONTROL_HEADER.value / 2f)
    }
    data class Edge(val from: Offset, val to: Offset, val color: Color, val dashed: Boolean, val onRemove: (() -> Unit)?)
    val primary = MaterialTheme.colorScheme.primary
    val muted = MaterialTheme.colorScheme.outline
    val errorColor = MaterialTheme.colorScheme.error
    val edges = buildList {
        model.connectionItems.forEach { connection ->
            val from = outputAnchor(connection.fromWorkerId, connection.fromOutputPortId) ?: return@forEach
            val to = inputAnchor(connection.toWorkerId, connection.toInputPortId) ?: return@forEach
            val color = if (connection.issue?.severity == IssueSeverity.ERROR) errorColor else primary
            add(Edge(from, to, color, false, if (readOnly) null else {
                {
                    onRemovePortConnection(connection.fromWorkerId, connection.fromOutputPortId, connection.toWorkerId, connection.toInputPortId)
                    analytics.track(AnalyticsEvent.CONNECTION_REMOVED, mapOf("kind" to "port"))
                }
            }))
        }
        model.controlConnectionItems.forEach { connection ->
            val from = controlAnchor(connection.fromControlId, connection.pathId.orEmpty()) ?: return@forEach
            val to = connection.toWorkerId?.let { inputAnchor(it, null) }
                ?: connection.toControlId?.let { controlAnchor(it, null) }
                ?: return@forEach
            val color = when {
                connection.selected -> primary
                connection.notSelected -> muted.copy(alpha = 0.4f)
                else -> muted
            }
            add(Edge(from, to, color, false, if (readOnly) null else {
                {
                    onRemoveControlConnection(connection.id)
                    analytics.track(AnalyticsEvent.CONNECTION_REMOVED, mapOf("kind" to "control"))
                }
            }))
        }
        model.routeSourceEdges.forEach { edge ->
            val from = outputAnchor(edge.workerId, edge.outputPortId) ?: return@forEach
            val to = controlAnchor(edge.routeId, null) ?: return@forEach
            add(Edge(from, to, muted, true, null))
        }
        (model.staticArtifactNodes + model.outputArtifactNodes).forEach { item ->
            val at = dragOffsets.shifted("artifact:${item.id}", item.position, density)
            val boundWorker = item.boundToWorkerId
            if (boundWorker != null) {
                val to = inputAnchor(boundWorker, item.boundToInputPortId) ?: return@forEach
                add(Edge(Offset(at.x + ARTIFACT_WIDTH.value, at.y + ARTIFACT_HEIGHT.value / 2f), to, muted, true, null))
            }
            val layout = item.outputLayoutRef
            if (layout != null) {
                val from = outputAnchor(layout.workerId, layout.outputPortId) ?: return@forEach
                add(Edge(from, Offset(at.x, at.y + ARTIFACT_HEIGHT.value / 2f), muted, true, null))
            }
        }
    }
    androidx.compose.foundation.Canvas(Modifier.matchParentSize()) {
        edges.forEach { edge ->
            val from = Offset(edge.from.x * density, edge.from.y * density)
            val to = Offset(edge.to.x * density, edge.to.y * density)
            val bend = maxOf(60f * density, kotlin.math.abs(to.x - from.x) / 2f)
            val path = Path().apply {
                moveTo(from.x, from.y)
                cubicTo(from.x + bend, from.y, to.x - bend, to.y, to.x, to.y)
            }
            drawPath(
                path,
                edge.color,
                style = Stroke(
                    width = 2f * density,
                    pathEffect = if (edge.dashed) PathEffect.dashPathEffect(floatArrayOf(8f * density, 6f * density)) else null,
                ),
            )
            drawCircle(edge.color, radius = 4f * density, center = to)
        }
    }
    edges.forEach { edge ->
        val remove = edge.onRemove ?: return@forEach
        val mid = Offset((edge.from.x + edge.to.x) / 2f, (edge.from.y + edge.to.y) / 2f)
        Box(
            Modifier.offset(mid.x.dp - 9.dp, mid.y.dp - 9.dp).size(18.dp).clip(CircleShape)
                .background(MaterialTheme.colorScheme.surface).border(1.dp, edge.color, CircleShape)
                .clickable(onClick = remove),
            contentAlignment = Alignment.Center,
        ) {
            Text("×", fontSize = 11.sp, color = edge.color)
        }
    }
}

@Composable
private fun CanvasToolbar(
    workflow: Workflow,
    model: WorkflowCanvasUiModel,
    isRunning: Boolean,
    readOnly: Boolean,
    runSummaries: List<WorkflowRunSummary>,
    runStorageInfos: List<WorkflowRunStorageInfo>,
    unreadableRuns: Map<String, String>,
    runHistoryTotalCount: Int,
    runHistoryHasOlder: Boolean,
    runHistoryLoading: Boolean,
    selectedRunId: String?,
    workflowTemplates: List<WorkflowTemplate>,
    onSaveWorkflowAsTemplate: ((String, String, Boolean, String) -> Unit)?,
    onRenameWorkflow: (String) -> Unit,
    onSelectRun: (String) -> Unit,
    onLoadOlderRuns: () -> Unit,
    onUseWorkflowStart: () -> Unit,
    onOpenLibrary: () -> Unit,
    onOpenFlowControls: () -> Unit,
    onAddStaticFile: () -> Unit,
    onAddStaticFolder: () -> Unit,
    canSelectFile: Boolean,
    canSelectFolder: Boolean,
    onRunWorkflow: () -> Unit,
    onAutomateWorkflow: () -> Unit,
    onStopWorkflow: () -> Unit,
    onClearPrimaryOutput: () -> Unit,
    viewport: CanvasViewport,
    onZoomChanged: (Float) -> Unit,
) {
    val editingName = remember { mutableStateOf(false) }
    val nameField = remember { mutableStateOf(TextFieldValue(workflow.name)) }
    var savingTemplate by remember { mutableStateOf(false) }
    val runMenu = remember { mutableStateOf(false) }
    // Another workflow, or the page leaving, closes the name editor and the run menu.
    DisposableEffect(workflow.id) { StateResetDisposable(editingName, runMenu) }
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (editingName.value) {
                OutlinedTextField(
                    value = nameField.value,
                    onValueChange = { nameField.value = it },
                    singleLine = true,
                    modifier = Modifier.widthIn(max = 320.dp)
                        .onPreviewKeyEvent(EnterEscapeKeyHandler(workflow.name, onRenameWorkflow, nameField, editingName)),
                )
                TextButton(onClick = { CanvasControls.commitEdit(onRenameWorkflow, nameField, editingName) }) { Text("Rename") }
            } else {
                Box(
                    Modifier.height(36.dp).widthIn(max = 320.dp).clickable(enabled = !readOnly) {
                        nameField.value = TextFieldValue(workflow.name)
                        editingName.value = true
                    },
                ) {
                    CompactWorkflowNameContent(model.workflowName)
                }
            }
            Text(model.runStartLabel, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (!readOnly && workflow.runStart != RunStart.WorkflowStart) {
                TextButton(onClick = onUseWorkflowStart) { Text("Use workflow start") }
            }
            Spacer(Modifier.weight(1f))
            Box {
                val selected = runSummaries.firstOrNull { it.runId == selectedRunId }
                OutlinedButton(onClick = { runMenu.value = true }) {
                    Text(selected?.let { "Run ${it.runId.take(8)} · ${it.status}" } ?: "Live workflow")
                }
                DropdownMenu(expanded = runMenu.value, onDismissRequest = { runMenu.value = false }) {
                    DropdownMenuItem(text = { Text("Live workflow") }, onClick = { runMenu.value = false; onSelectRun("") })
                    val sizes = runStorageInfos.associateBy { it.runId }
                    runSummaries.sortedByDescending { it.createdAt }.forEach { run ->
                        val size = sizes[run.runId]?.let { info -> " · ${info.sizeBytes / 1024} KB" }.orEmpty()
                        DropdownMenuItem(
                            text = { Text("${run.runId.take(8)} · ${run.status}$size") },
                            onClick = { runMenu.value = false; onSelectRun(run.runId) },
                        )
                    }
                    unreadableRuns.forEach { (runId, reason) ->
                        DropdownMenuItem(text = { Text("${runId.take(8)} · unreadable: $reason") }, onClick = {}, enabled = false)
                    }
                    if (runHistoryHasOlder) {
                        DropdownMenuItem(
                            text = { Text(if (runHistoryLoading) "Loading…" else "Load older runs (${runSummaries.size} of $runHistoryTotalCount)") },
                            enabled = !runHistoryLoading,
                            onClick = onLoadOlderRuns,
                        )
                    }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            TextButton(onClick = onOpenLibrary, enabled = !readOnly, modifier = Modifier.spotlightTarget("builder_add_worker_button")) { Text("Add worker") }
            TextButton(onClick = onOpenFlowControls, enabled = !readOnly) { Text("Flow controls") }
            TextButton(onClick = onAddStaticFile, enabled = !readOnly && canSelectFile) { Text("Add file") }
            TextButton(onClick = onAddStaticFolder, enabled = !readOnly && canSelectFolder) { Text("Add folder") }
            if (model.outputArtifactNodes.any { it.isExplicitPrimaryResult }) {
                TextButton(onClick = onClearPrimaryOutput) { Text("Clear primary result") }
            }
            if (onSaveWorkflowAsTemplate != null) {
                TextButton(onClick = { savingTemplate = true }) { Text("Save as template") }
            }
            Spacer(Modifier.weight(1f))
            TextButton(onClick = { val z = (viewport.zoom - 0.1f).coerceIn(0.4f, 2f); viewport.setZoom(z); onZoomChanged(z) }) { Text("−") }
            Text("${(viewport.zoom * 100).toInt()}%", style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = { val z = (viewport.zoom + 0.1f).coerceIn(0.4f, 2f); viewport.setZoom(z); onZoomChanged(z) }) { Text("+") }
            if (isRunning) {
                OutlinedButton(onClick = onStopWorkflow, modifier = Modifier.testTag("canvas_stop")) { Text("Stop") }
            } else {
                OutlinedButton(onClick = onAutomateWorkflow) { Text("Automate") }
                androidx.compose.material3.Button(onClick = onRunWorkflow, modifier = Modifier.testTag("canvas_run").spotlightTarget("builder_run_workflow_button")) { Text("Run") }
            }
        }
    }
    if (savingTemplate && onSaveWorkflowAsTemplate != null) {
        var name by remember { mutableStateOf(workflow.name) }
        var description by remember { mutableStateOf("") }
        var clearCredentials by remember { mutableStateOf(true) }
        val existing = workflowTemplates.firstOrNull { it.templateName.equals(name.trim(), ignoreCase = true) }
        AlertDialog(
            onDismissRequest = { savingTemplate = false },
            title = { Text("Save workflow as template") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Name") }, singleLine = true)
                    OutlinedTextField(value = description, onValueChange = { description = it }, label = { Text("Description") })
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = clearCredentials, onCheckedChange = { clearCredentials = it })
                        Text("Clear local credentials")
                    }
                    if (existing != null) Text("A template with this name exists and will be replaced.", color = MaterialTheme.colorScheme.error)
                }
            },
            confirmButton = {
                TextButton(enabled = name.isNotBlank(), onClick = {
                    onSaveWorkflowAsTemplate(name.trim(), description.trim(), clearCredentials, existing?.id.orEmpty())
                    savingTemplate = false
                }) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { savingTemplate = false }) { Text("Cancel") } },
        )
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun WorkerCard(
    node: CanvasWorkerNodeUiModel,
    dragOffsets: SnapshotStateMap<String, Offset>,
    density: Float,
    readOnly: Boolean,
    pending: PendingSource?,
    onPortMeasured: (PortDirection, String, LayoutCoordinates) -> Unit,
    onTitleClick: () -> Unit,
    onOutputClick: (CanvasPortUiModel) -> Unit,
    onInputClick: (CanvasPortUiModel) -> Unit,
    onMoved: (Float, Float) -> Unit,
    menu: List<CanvasMenuAction>,
    portMenuFor: (String, String, PortDirection) -> List<CanvasMenuAction>,
    onOpenDebug: (() -> Unit)?,
    onSwitchVersion: ((Int) -> Unit)?,
) {
    val key = "worker:${node.id}"
    val at = dragOffsets.shifted(key, node.position, density)
    val versionsOpen = remember { mutableStateOf(false) }
    val movable = node.runLayoutRef != null || !readOnly
    // The right-click menu: port actions for a port with links, then the worker's own actions.
    val anchors = remember(node.id) { mutableStateMapOf<CanvasPortContextKey, Rect>() }
    val menuOffset = remember { mutableStateOf(IntOffset.Zero) }
    val cardRect = remember { mutableStateOf(Rect.Zero) }
    val menuSections = remember { mutableStateOf(emptyList<CanvasMenuSection>()) }
    val menuOpen = remember { mutableStateOf(false) }
    val menuPorts = rememberUpdatedState(
        node.inputPorts.filter { it.connectionCount > 0 }.map { CanvasPortContextKey(node.id, it.id, PortDirection.INPUT) }.toSet() +
            node.outputPorts.filter { it.connectionCount > 0 }.map { CanvasPortContextKey(node.id, it.id, PortDirection.OUTPUT) },
    )
    val portMenu = rememberUpdatedState(portMenuFor)
    val workerItems = rememberUpdatedState(menu)
    Box(Modifier.offset(at.x.dp, at.y.dp)) {
        Surface(
            modifier = Modifier.width(WORKER_WIDTH).testTag("canvas_worker_${node.id}")
                .onGloballyPositioned { cardRect.value = Rect(Offset.Zero, it.size.toSize()) }
                .pointerInput(node.id) {
                    awaitPointerEventScope {
                        CanvasPortMenuPointerLoop(anchors, menuOffset, cardRect, menuPorts, portMenu, workerItems, menuSections, menuOpen)
                    }
                },
            shape = RoundedCornerShape(10.dp),
            tonalElevation = 2.dp,
            shadowElevation = 2.dp,
            border = BorderStroke(if (node.isRunStart) 2.dp else 1.dp, if (node.isRunStart) node.accentColor else MaterialTheme.colorScheme.outlineVariant),
        ) {
            Column {
                Row(
                    Modifier.fillMaxWidth().height(WORKER_HEADER).background(node.accentColor.copy(alpha = 0.14f))
                        .dragToMove(key, movable, node.position, dragOffsets, density, onMoved)
                        .clickable(onClick = onTitleClick)
                        .padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(node.icon, contentDescription = null, tint = node.accentColor, modifier = Modifier.size(20.dp))
                    Column(Modifier.weight(1f).padding(start = 6.dp)) {
                        Text(node.title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(
                            listOfNotNull(node.typeLabel, node.versionLabel).joinToString(" · "),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.clickable(enabled = onSwitchVersion != null && node.availableVersions.size > 1) { versionsOpen.value = true },
                        )
                        VersionDropdown(node.availableVersions, node.versionNumber, onSwitchVersion, versionsOpen)
                    }
                    IconButton(
                        onClick = {
                            menuSections.value = workerMenuSections(menu)
                            menuOffset.value = IntOffset(cardRect.value.width.toInt() - (40 * density).toInt(), (WORKER_HEADER.value * density).toInt())
                            menuOpen.value = menuSections.value.isNotEmpty()
                        },
                        modifier = Modifier.size(28.dp),
                    ) {
                        Icon(Icons.Default.MoreVert, contentDescription = "Worker actions")
                    }
                }
                node.itemization?.let { CanvasWorkerItemizationChipContent(it.iteratedPortLabel) }
                node.inputPorts.forEach { port ->
                    PortRow(node.id, port, PortDirection.INPUT, anchors, onPortMeasured, enabled = !readOnly && pending !is PendingSource.ControlPath) { onInputClick(port) }
                }
                node.outputPorts.forEach { port ->
                    PortRow(node.id, port, PortDirection.OUTPUT, anchors, onPortMeasured, enabled = !readOnly) { onOutputClick(port) }
                }
                Column(Modifier.height(64.dp).padding(horizontal = 8.dp, vertical = 4.dp)) {
                    Text(
                        statusLabel(node.status),
                        style = MaterialTheme.typography.labelMedium,
                        color = when (node.status) {
                            WorkerNodeStatus.FAILED, WorkerNodeStatus.BLOCKED -> MaterialTheme.colorScheme.error
                            WorkerNodeStatus.SUCCEEDED, WorkerNodeStatus.CONFIGURED, WorkerNodeStatus.REUSED -> MaterialTheme.colorScheme.primary
                            else -> MaterialTheme.colorScheme.onSurfaceVariant
                        },
                    )
                    val summary = node.compatibilityWarnings.firstOrNull()
                        ?: node.parameters.drop(1).filterNot { it.isAdvanced }.take(2).joinToString(" · ") { "${it.label}: ${it.value}" }
                    Text(summary, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (onOpenDebug != null && node.debugArtifactCount > 0) {
                        Text(
                            "${node.debugArtifactCount} debug artifact${if (node.debugArtifactCount == 1) "" else "s"}",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.clickable(onClick = onOpenDebug),
                        )
                    }
                }
            }
        }
        Box(Modifier.offset { menuOffset.value }.size(1.dp)) {
            DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                menuSections.value.forEach { section ->
                    section.title?.let {
                        Text(it, style = MaterialTheme.typography.labelSmall, color = mutedTextColor(), modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp))
                    }
                    CanvasWorkerActionMenuContent(section.actions) { open -> menuOpen.value = open }
                }
            }
        }
    }
}

/** One port row; hovering shows the port's pill (kind, formats, sources, issue). */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun PortRow(
    workerId: String,
    port: CanvasPortUiModel,
    direction: PortDirection,
    anchors: SnapshotStateMap<CanvasPortContextKey, Rect>,
    onMeasured: (PortDirection, String, LayoutCoordinates) -> Unit,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val isInput = direction == PortDirection.INPUT
    val issueColor = when (port.issue?.severity) {
        IssueSeverity.ERROR -> MaterialTheme.colorScheme.error
        IssueSeverity.WARNING -> Color(0xFFB45309)
        null -> null
    }
    TooltipArea(
        tooltip = {
            Surface(shape = RoundedCornerShape(8.dp), tonalElevation = 4.dp, shadowElevation = 4.dp) {
                Box(Modifier.width(220.dp)) { CanvasPortPillContent(port) }
            }
        },
        delayMillis = 500,
    ) {
        Row(
            Modifier.fillMaxWidth().height(PORT_ROW)
                .onGloballyPositioned {
                    anchors[CanvasPortContextKey(workerId, port.id, direction)] = it.boundsInParent()
                    onMeasured(direction, port.id, it)
                }
                .clickable(enabled = enabled, onClick = onClick)
                .padding(horizontal = 8.dp)
                .testTag("canvas_port_${workerId}_${port.id}"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = if (isInput) Arrangement.Start else Arrangement.End,
        ) {
            val dot = @Composable {
                Box(
                    Modifier.size(10.dp).clip(CircleShape)
                        .background(if (port.connectionCount > 0 || !isInput) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant),
                )
            }
            if (isInput) dot()
            Text(
                buildString {
                    append(port.label)
                    if (isInput && port.required) append(" *")
                    if (isInput && port.connectionCount > 0) append(" (${port.connectionCount})")
                    if (!isInput) append(" · ").append(artifactTypeLabel(port.kind, port.cardinality))
                },
                style = MaterialTheme.typography.labelMedium,
                color = issueColor ?: MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(horizontal = 6.dp),
            )
            if (!isInput) dot()
        }
    }
}

@Composable
private fun ArtifactCard(
    item: CanvasArtifactNodeUiModel,
    dragOffsets: SnapshotStateMap<String, Offset>,
    density: Float,
    readOnly: Boolean,
    pending: PendingSource?,
    onStartConnect: (() -> Unit)?,
    onMoved: (Float, Float) -> Unit,
    onOpenPath: (String) -> Unit,
    onRevealPath: (String) -> Unit,
    onRemove: (() -> Unit)?,
    outputActions: List<Pair<String, () -> Unit>>?,
) {
    val key = "artifact:${item.id}"
    val at = dragOffsets.shifted(key, item.position, density)
    val menuOpen = remember { mutableStateOf(false) }
    val pressOffset = remember { mutableStateOf(IntOffset.Zero) }
    val pressHandler = remember { SecondaryPressHandler(pressOffset, menuOpen) }
    val selected = (pending as? PendingSource.Artifact)?.item?.id == item.id
    Box(Modifier.offset(at.x.dp, at.y.dp)) {
        Surface(
            modifier = Modifier.width(ARTIFACT_WIDTH).height(ARTIFACT_HEIGHT).testTag("canvas_artifact_${item.id}")
                .pointerInput(item.id) { awaitPointerEventScope { with(pressHandler) { invokeWith() } } },
            shape = RoundedCornerShape(8.dp),
            tonalElevation = 1.dp,
            border = BorderStroke(
                if (selected || item.isPrimaryResult) 2.dp else 1.dp,
                when {
                    item.isBroken -> MaterialTheme.colorScheme.error
                    selected || item.isPrimaryResult -> MaterialTheme.colorScheme.primary
                    else -> MaterialTheme.colorScheme.outlineVariant
                },
            ),
        ) {
            Column(Modifier.padding(8.dp)) {
                Row(
                    Modifier.fillMaxWidth().dragToMove(key, !readOnly || item.runLayoutRef != null || item.outputLayoutRef != null, item.position, dragOffsets, density, onMoved),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        (if (item.artifactKind == ArtifactKind.FOLDER) "▣ " else "▤ ") + item.title,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    IconButton(
                        onClick = {
                            pressOffset.value = IntOffset(((ARTIFACT_WIDTH.value - 24f) * density).toInt(), (28 * density).toInt())
                            menuOpen.value = true
                        },
                        modifier = Modifier.size(24.dp),
                    ) {
                        Icon(Icons.Default.MoreVert, contentDescription = "Source actions")
                    }
                }
                Text(
                    listOfNotNull(sourceLabel(item.kind), item.countLabel).joinToString(" · "),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    if (item.isBroken) "Missing: ${item.pathLabel}" else item.pathLabel,
                    style = MaterialTheme.typography.labelSmall,
                    color = if (item.isBroken) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Box(Modifier.offset { pressOffset.value }.size(1.dp)) {
            DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                val path = item.openPath
                if (path != null) {
                    DropdownMenuItem(text = { Text("Open") }, onClick = { menuOpen.value = false; onOpenPath(path) })
                    DropdownMenuItem(text = { Text("Show in folder") }, onClick = { menuOpen.value = false; onRevealPath(path) })
                }
                if (!readOnly && onStartConnect != null) {
                    DropdownMenuItem(text = { Text("Connect to an input") }, onClick = { menuOpen.value = false; onStartConnect() })
                }
                outputActions?.forEach { (label, action) ->
                    DropdownMenuItem(text = { Text(label) }, onClick = { menuOpen.value = false; action() })
                }
                if (!readOnly && onRemove != null) {
                    DropdownMenuItem(text = { Text("Remove") }, onClick = { menuOpen.value = false; onRemove() })
                }
            }
        }
    }
}
