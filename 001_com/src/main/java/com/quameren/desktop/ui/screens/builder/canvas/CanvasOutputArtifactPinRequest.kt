/*
 * Carries the run, worker and output port ids that identify the output artifact to pin.
 */
package com.quameren.desktop.ui.screens.builder.canvas

data class CanvasOutputArtifactPinRequest(
    val runId: String,
    val workerId: String,
    val outputPortId: String,
)
