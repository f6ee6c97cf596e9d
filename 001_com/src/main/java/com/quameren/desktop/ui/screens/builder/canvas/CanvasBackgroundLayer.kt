/*
 * Draws the canvas's outer layer: a box sized by layoutBounds and scaled by the value read from
 * scaleState, with an optional file-drop modifier, a surface background and a position callback
 * that tells nodeDrag where the box sits in root coordinates. Everything else in the constructor
 * is handed on, unchanged and in one call, to CanvasContentLayer, which is placed inside that box.
 * The class keeps no state of its own. Shared state such as the snapshot maps and MutableState
 * holders belongs to the caller and is only passed through.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import com.quameren.workerplugin.sdk.domain.PinnedArtifactRef

/**
 * renderLayers and reportBoundsOffset use only layoutBounds, scaleState, fileDrop, fileDropEnabled
 * and nodeDrag directly, and every parameter is also forwarded to CanvasContentLayer. The
 * MutableState and SnapshotStateMap arguments are passed by reference, so anything the content
 * layer does with them is seen by the caller that owns them.
 */
class CanvasBackgroundLayer(
    private val layoutBounds: CanvasLayoutBounds,
    private val nodeDrag: NodeDragState,
    private val scaleState: State<Float>,
    private val fileDrop: FileDropTarget,
    private val fileDropEnabled: Boolean,
    private val uiModel: WorkflowCanvasUiModel,
    private val workerPositions: Map<String, CanvasNodePosition>,
    private val workerSizes: Map<String, DpSize>,
    private val artifactPositions: Map<String, CanvasNodePosition>,
    private val artifactSizes: Map<String, DpSize>,
    private val portAnchors: Map<CanvasPortAnchorKey, Offset>,
    private val routePositions: Map<String, CanvasNodePosition>,
    private val routeSizes: Map<String, DpSize>,
    private val extraPositions: Map<String, CanvasNodePosition>,
    private val extraSizes: Map<String, DpSize>,
    private val draftEdge: DraftEdgeRender,
    private val horizontalScroll: ScrollState,
    private val verticalScroll: ScrollState,
    private val layoutVersion: Long,
    private val portHolder: PortHolder,
    private val connectionDrag: MutableState<CanvasConnectionDragState?>,
    private val workerNodes: Map<String, CanvasWorkerNodeUiModel>,
    private val density: Density,
    private val nodeOffsets: SnapshotStateMap<String, Offset>,
    private val onPinArtifact: (String, String, String, String, String, PinnedArtifactRef) -> Unit,
    private val onSelectPort: (String, String) -> Unit,
    private val onConnect: (String, String, String, String) -> Unit,
    private val onSelectNode: (String) -> Unit,
    private val dropPositions: Map<String, CanvasNodePosition>,
    private val dragStartKey: Long,
    private val isReadOnly: Boolean,
    private val isDragging: MutableState<Boolean>,
    private val activeIndex: MutableState<Int?>,
    private val hoverCell: MutableState<Pair<Int, Int>?>,
    private val liveNodePositions: SnapshotStateMap<String, CanvasNodePosition>,
    private val selectedRunId: String?,
    private val onRunLayoutMoved: (CanvasRunLayoutRef, Float, Float) -> Unit,
    private val onNodeMoved: (String, Float, Float) -> Unit,
    private val onConnectionEdited: (String, String, Boolean, String, Float, Float) -> Unit,
    private val liveNodeSizes: SnapshotStateMap<String, DpSize>,
    private val dragController: DragController,
    private val onRemoveNode: (String) -> Unit,
    private val onRenameNode: (String) -> Unit,
    private val onOpenNode: (String) -> Unit,
    private val onBindInput: (String, String, String) -> Unit,
    private val onUnbindInput: (String, String, String) -> Unit,
    private val onSelectArtifact: (String) -> Unit,
    private val onLinkOutput: (String, String) -> Unit,
    private val onClearSelection: () -> Unit,
    private val onToggleNode: (String) -> Unit,
    private val onReconnect: (String, String, String, String) -> Unit,
    private val onApplyRoute: (String, String, List<String>, List<String>, List<String>) -> Unit,
    private val staticPositions: Map<String, CanvasNodePosition>,
    private val onStaticMoved: (String, Float, Float) -> Unit,
    private val staticSizes: SnapshotStateMap<String, DpSize>,
    private val onSelectStatic: (String) -> Unit,
    private val viewState: MutableState<CanvasViewState>,
    private val anchorsSnapshot: Map<ControlAnchorKey, Offset>,
    private val nodeHolder: NodeHolder,
    private val onDisconnect: (String, String, String, String) -> Unit,
    private val liveAnchors: SnapshotStateMap<ControlAnchorKey, Offset>,
    private val controlPositions: Map<String, CanvasNodePosition>,
    private val onControlMoved: (String, Float, Float) -> Unit,
    private val controlSizes: SnapshotStateMap<String, DpSize>,
    private val onSelectControl: (String) -> Unit,
    private val onRemoveControl: (String) -> Unit,
    private val onSetControlVersion: (String, Int) -> Unit,
    private val onEditControl: (String) -> Unit,
    private val onOpenControl: (String) -> Unit,
    private val onRunControl: (String) -> Unit,
    private val onStopControl: (String) -> Unit,
    private val onDeleteControl: (String) -> Unit,
    private val onCanvasTap: () -> Unit,
    private val inputOptions: List<CanvasInputPortOption>,
    private val connections: List<CanvasConnectionRef>,
    private val outputOptions: List<CanvasOutputPortOption>,
    private val dropAnchors: SnapshotStateMap<CanvasPortAnchorKey, Offset>,
    private val extraNodePositions: Map<String, CanvasNodePosition>,
    private val onAdjustDrag: (String, String, String, Float, Float) -> Unit
) {
    // Builds the modifier chain on each composition, then places CanvasContentLayer inside the
    // scaled box. Only the position callback is kept across recompositions. The base modifier and
    // the scale are worked out again each time renderLayers runs.
    @Composable
    fun renderLayers() {
        // The variable color holds the canvas's logical, unscaled size from layoutBounds and is
        // passed as the box's logical size, not as a colour.
        val color = layoutBounds.size
        // The scale is read once per composition through CanvasControls.readScale. The same
        // scaleState is also forwarded so the content layer can read it itself.
        val scale = CanvasControls.readScale(scaleState)
        // Starts from an empty Modifier so the file-drop behaviour, switched on or off by
        // fileDropEnabled, sits at the front of the chain, ahead of the position callback and
        // background added below.
        val base = fileDropEnabled.let { enabled ->
            CanvasControls.fileDropModifier(Modifier, fileDrop, enabled)
        }
        // Keyed on nodeDrag, so the lambda stays the same instance until a different NodeDragState
        // is passed in, and onGloballyPositioned does not get a new callback on every
        // recomposition. Compose calls it after layout whenever the box's global position may have
        // changed, such as after scrolling, so the start offset stays current.
        val reportOffset: (LayoutCoordinates) -> Unit = remember(nodeDrag) {
            { coordinates ->
                reportBoundsOffset(nodeDrag, coordinates)
            }
        }
        // Modifiers apply in order: file drop, then position reporting, then the
        // surfaceContainerLowest background from the current MaterialTheme, which is drawn behind
        // everything placed inside the box.
        CanvasControls.scaledBox(
            logical = color,
            value = scale,
            modifier = base.onGloballyPositioned(reportOffset)
                .background(MaterialTheme.colorScheme.surfaceContainerLowest)
        ) {
            // Arguments are passed by position, so their order must match CanvasContentLayer's
            // parameter list exactly. Many neighbours share a type, for example workerPositions
            // and artifactPositions, or onNodeMoved and onStaticMoved. Swapping two of them would
            // still compile but would send data or events to the wrong kind of node.
            CanvasContentLayer(
                uiModel,
                workerPositions, workerSizes,
                artifactPositions, artifactSizes,
                portAnchors,
                routePositions, routeSizes,
                extraPositions, extraSizes,
                draftEdge,
                horizontalScroll,
                verticalScroll,
                layoutVersion,
                portHolder, connectionDrag, workerNodes,
                density, nodeDrag, scaleState,
                nodeOffsets,
                fileDrop, fileDropEnabled,
                onPinArtifact, onSelectPort, onConnect, onSelectNode,
                dropPositions, dragStartKey, layoutBounds,
                isReadOnly, isDragging, activeIndex, hoverCell,
                liveNodePositions,
                selectedRunId,
                onRunLayoutMoved, onNodeMoved, onConnectionEdited,
                liveNodeSizes,
                dragController,
                onRemoveNode, onRenameNode, onOpenNode,
                onBindInput, onUnbindInput, onSelectArtifact,
                onLinkOutput, onClearSelection,
                onToggleNode, onReconnect, onApplyRoute,
                staticPositions, onStaticMoved, staticSizes, onSelectStatic,
                viewState,
                anchorsSnapshot,
                nodeHolder, onDisconnect, liveAnchors,
                controlPositions, onControlMoved, controlSizes,
                onSelectControl, onRemoveControl, onSetControlVersion,
                onEditControl, onOpenControl, onRunControl,
                onStopControl, onDeleteControl, onCanvasTap,
                inputOptions,
                connections,
                outputOptions,
                dropAnchors,
                extraNodePositions,
                onAdjustDrag
            )
        }
    }

    // 노드 드래그 시작 좌표 기록 — positionInRoot(루트 좌표)
    private fun reportBoundsOffset(
        nodeDrag: NodeDragState, coordinates: LayoutCoordinates
    ) {
        // positionInRoot is not clipped by ancestor bounds. When the box is partly scrolled out of
        // view, it still gives the box's own origin rather than the visible corner.
        val rect = coordinates.positionInRoot()
        // Only the top-left corner is reported.
        nodeDrag.setStartOffset(Offset(rect.x, rect.y))
    }
}
