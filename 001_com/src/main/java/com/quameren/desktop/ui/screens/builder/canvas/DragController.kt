package com.quameren.desktop.ui.screens.builder.canvas

/** The scroll and drag helpers' name for the canvas's [CanvasViewState]. */
typealias DragController = CanvasViewState
