package com.quameren.desktop.ui.screens.builder.components

/** A worker's run state in the builder, under the name the canvas and AI-context code use. */
typealias EditorState = WorkerUiState
