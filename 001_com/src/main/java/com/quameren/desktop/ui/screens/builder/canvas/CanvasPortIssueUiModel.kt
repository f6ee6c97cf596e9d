/*
 * Pairs one port issue's severity with the message shown for it.
 */
package com.quameren.desktop.ui.screens.builder.canvas

data class CanvasPortIssueUiModel(
    val severity: CanvasPortIssueSeverity,
    val message: String,
)
