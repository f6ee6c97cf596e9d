package com.quameren.desktop.ui.screens.builder.canvas

import com.quameren.desktop.domain.models.builder.ControlRunStatus

/** A node of a shown run whose canvas place is stored per run ([CanvasRunLayoutRef]). */
typealias CanvasNode = CanvasRunLayoutRef

/** How a Route or Join reads on the canvas ([ControlRunDisplayState]). */
typealias ControlReadiness = ControlRunDisplayState

fun ControlRunDisplayState.Companion.fromStatus(status: ControlRunStatus): ControlRunDisplayState = fromRunStatus(status)

/** A Route-path or Join-output connection as the canvas draws it ([CanvasControlConnectionUiModel]). */
typealias ControlEdge = CanvasControlConnectionUiModel
