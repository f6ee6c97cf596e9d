package com.quameren.desktop.ui.screens.builder.components

/**
 * Display data for a run result card. `openPath` is the result path to open, if any.
 */
data class RunResultCardUiModel(
    val runId: String,
    val title: String,
    val subtitle: String,
    val openPath: String?,
    val isExplicit: Boolean
)
