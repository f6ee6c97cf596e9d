/*
 * Whole-canvas snapshot of one workflow, with nodes split into lists by kind, the edges and
 * connections between them, and run labels.
 */
package com.quameren.desktop.ui.screens.builder.canvas

/**
 * The generated equals compares every list element by element, so two models with equal contents
 * count as the same state.
 */
data class WorkflowCanvasUiModel(
    val workflowName: String,
    val runStartLabel: String,
    val staticArtifactNodes: List<CanvasArtifactNodeUiModel>,
    val outputArtifactNodes: List<CanvasArtifactNodeUiModel>,
    val workerNodes: List<CanvasWorkerNodeUiModel>,
    val routeNodes: List<CanvasRouteNodeUiModel>,
    val joinNodes: List<CanvasJoinNodeUiModel>,
    val routeSourceEdges: List<CanvasRouteSourceEdgeUiModel>,
    val controlConnectionItems: List<ConnectionUiModel>,
    val connectionItems: List<CanvasConnectionUiModel>,
    val selectedRunLabel: String?,
    val isHistoricalRun: Boolean,
)
