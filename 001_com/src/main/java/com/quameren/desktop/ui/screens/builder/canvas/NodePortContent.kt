/*
 * Renders one node's port via renderNodePort, turning the node's optional openPath and pinRequest
 * into zero-argument handlers that are null whenever their source value is null.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.quameren.workerplugin.sdk.domain.PinnedArtifactRef

private class NodePortContent(
    private val node: CanvasArtifactNodeUiModel,
    private val dragEnabled: Boolean,
    private val onPortLink: (String, String) -> Unit,
    private val onPinArtifact: (String, String, String, String, String, PinnedArtifactRef) -> Unit,
    private val onLabel: (String) -> Unit,
    private val onRef: (String, String, String) -> Unit,
) {
    @Composable
    fun renderContent() {
        renderNodePort(
            node = node,
            openPath = node.openPath?.let { path -> remember(onLabel, path) { { onLabel(path) } } },
            openArtifactRequest = node.pinRequest?.let { request ->
                remember(onRef, request) { { onRef(request.runId, request.workerId, request.outputPortId) } }
            },
            callbacks = portCallbacks(node, dragEnabled, onPortLink, onPinArtifact),
        )
    }
}
