/*
 * Immutable display state for a route node on the canvas: its position, paths, run status and an
 * optional run layout reference.
 */
package com.quameren.desktop.ui.screens.builder.canvas

data class CanvasRouteNodeUiModel(
    val id: String,
    val title: String,
    val isCondition: Boolean,
    val sourceLabel: String,
    val position: CanvasNodePosition,
    val paths: List<CanvasRoutePathUiModel>,
    val status: ControlRunDisplayState,
    val statusDetail: String?,
    val isRunStart: Boolean,
    val runLayoutRef: CanvasRunLayoutRef?,
)
