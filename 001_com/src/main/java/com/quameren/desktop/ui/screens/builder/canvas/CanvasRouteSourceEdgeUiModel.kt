/*
 * Identifies the worker output port that is the source for a given route.
 */
package com.quameren.desktop.ui.screens.builder.canvas

data class CanvasRouteSourceEdgeUiModel(
    val routeId: String,
    val workerId: String,
    val outputPortId: String,
)
