/*
 * Holds one canvas node with its handlers and shared state and renders it in one composable call.
 * renderContent splits them: the delete, collapse, target, port and background handlers go only
 * through nodeCallbacks to renderCanvasNodes. The pinning handler, the shared mutable state, the
 * port holder and the label, bounds and inputs reporters go only to CanvasSurfaceInnerContent in
 * the trailing lambda.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import com.quameren.workerplugin.sdk.domain.PinnedArtifactRef

/**
 * The MutableState and SnapshotStateMap fields are held by reference, so writes made through them
 * reach every other holder of the same objects.
 */
private class CanvasSurfaceContent(
    private val node: CanvasArtifactNodeUiModel,
    private val dragEnabled: Boolean,
    private val onSelect: (String) -> Unit,
    private val onDelete: (String) -> Unit,
    private val onCollapse: (String) -> Unit,
    private val onLink: (String, String) -> Unit,
    private val onOutputTarget: (String, String, String) -> Unit,
    private val onInputTarget: (String, String, String) -> Unit,
    private val onPortRemove: (String) -> Unit,
    private val onPortLink: (String, String) -> Unit,
    private val onBackgroundClick: () -> Unit,
    private val canvasCoordinates: MutableState<LayoutCoordinates?>,
    private val onPinArtifact: (String, String, String, String, String, PinnedArtifactRef) -> Unit,
    private val connectionDrag: MutableState<CanvasConnectionDragState?>,
    private val nodeAnchors: SnapshotStateMap<String, Offset>,
    private val portHolder: PortHolder,
    private val onNodeLabel: (String) -> Unit,
    private val onNodeBounds: (String, String, String, String) -> Unit,
    private val onNodeInputs: (String, String, List<String>, List<String>, List<String>) -> Unit,
) {
    /**
     * nodeCallbacks is called directly rather than through remember, so its result is rebuilt on
     * every recomposition of this function.
     */
    @Composable
    fun renderContent() {
        renderCanvasNodes(
            callbacks = nodeCallbacks(
                node,
                dragEnabled,
                onSelect,
                onDelete,
                onCollapse,
                onLink,
                onOutputTarget,
                onInputTarget,
                onPortRemove,
                onPortLink,
                onBackgroundClick,
            ),
        ) {
            // node, dragEnabled, onLink and onSelect reach both callees, so changing any of them
            // affects the callback bundle and this content alike.
            CanvasSurfaceInnerContent(
                canvasCoordinates = canvasCoordinates,
                node = node,
                dragEnabled = dragEnabled,
                onLink = onLink,
                onPinArtifact = onPinArtifact,
                onSelect = onSelect,
                connectionDrag = connectionDrag,
                nodeAnchors = nodeAnchors,
                portHolder = portHolder,
                onNodeLabel = onNodeLabel,
                onNodeBounds = onNodeBounds,
                onNodeInputs = onNodeInputs,
            )
        }
    }
}
