/*
 * Renders one artifact node as a frame from renderNodeFrame with NodePortContent inside it. The
 * frame's modifier, built by CanvasControls.surfaceModifier, gets the open, remove, rebind,
 * rename, link and clear-selection callbacks. onPinArtifact goes only to the port content, while
 * onSelectNode, onBindInput and onBindOutput are given to both.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.runtime.Composable
import com.quameren.workerplugin.sdk.domain.PinnedArtifactRef

/**
 * All properties are vals, so new artifact data or a new selection state needs a new instance.
 */
class CanvasSurfaceLayer(
    private val artifact: CanvasArtifactNodeUiModel,
    private val isSelected: Boolean,
    private val onSelectNode: (String) -> Unit,
    private val onOpenNode: (String) -> Unit,
    private val onRemoveNode: (String) -> Unit,
    private val onBindInput: (String, String) -> Unit,
    private val onBindOutput: (String, String, String) -> Unit,
    private val onRebindInput: (String, String, String) -> Unit,
    private val onRenameNode: (String) -> Unit,
    private val onLinkOutput: (String, String) -> Unit,
    private val onClearSelection: () -> Unit,
    private val onPinArtifact: (String, String, String, String, String, PinnedArtifactRef) -> Unit
) {
    @Composable
    fun renderCanvasSurface() {
        // isSelected goes to both the frame modifier and the port content, so one flag drives the
        // selected look of both.
        renderNodeFrame(
            modifier = CanvasControls.surfaceModifier(
                artifact = artifact,
                isSelected = isSelected,
                onSelectNode = onSelectNode,
                onOpenNode = onOpenNode,
                onRemoveNode = onRemoveNode,
                onBindInput = onBindInput,
                onBindOutput = onBindOutput,
                onRebindInput = onRebindInput,
                onRenameNode = onRenameNode,
                onLinkOutput = onLinkOutput,
                onClearSelection = onClearSelection
            )
        ) {
            NodePortContent(
                artifact = artifact,
                isSelected = isSelected,
                onBindInput = onBindInput,
                onPinArtifact = onPinArtifact,
                onSelectNode = onSelectNode,
                onBindOutput = onBindOutput
            )
        }
    }
}
