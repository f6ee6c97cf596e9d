/*
 * Carries one drawn connection: its id, the four endpoint ids, display data for each end, and an
 * issue that is null when there is none.
 */
package com.quameren.desktop.ui.screens.builder.canvas

data class CanvasConnectionUiModel(
    val id: String,
    val fromWorkerId: String,
    val fromOutputPortId: String,
    val toWorkerId: String,
    val toInputPortId: String,
    val from: CanvasConnectionEndpointUiModel,
    val to: CanvasConnectionEndpointUiModel,
    val issue: CanvasPortIssueUiModel?,
)
