/*
 * Display state for one path of a route node, with its optional run status and selection flag.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import com.quameren.desktop.domain.models.builder.RoutePathRunStatus

data class CanvasRoutePathUiModel(
    val id: String,
    val label: String,
    val terminal: Boolean,
    val runStatus: RoutePathRunStatus?,
    val selected: Boolean,
)
