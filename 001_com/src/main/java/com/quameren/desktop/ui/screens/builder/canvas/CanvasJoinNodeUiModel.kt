/*
 * Holds display data for a canvas join node: its route, position and run status, plus an optional
 * selected-path label, status detail and run-layout reference.
 */
package com.quameren.desktop.ui.screens.builder.canvas

data class CanvasJoinNodeUiModel(
    val id: String,
    val routeId: String,
    val title: String,
    val routeLabel: String,
    val position: CanvasNodePosition,
    val status: ControlRunDisplayState,
    val selectedPathLabel: String?,
    val statusDetail: String?,
    val runLayoutRef: CanvasRunLayoutRef?,
)
