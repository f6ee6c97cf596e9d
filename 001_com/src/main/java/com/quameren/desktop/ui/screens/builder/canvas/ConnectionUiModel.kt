/*
 * Immutable UI model of one connection from a control; the path and both targets are nullable, and
 * the two selection flags are stored independently.
 */
package com.quameren.desktop.ui.screens.builder.canvas

data class CanvasControlConnectionUiModel(
    val id: String,
    val fromControlId: String,
    val pathId: String?,
    val toWorkerId: String?,
    val toControlId: String?,
    val selected: Boolean,
    val notSelected: Boolean,
)
