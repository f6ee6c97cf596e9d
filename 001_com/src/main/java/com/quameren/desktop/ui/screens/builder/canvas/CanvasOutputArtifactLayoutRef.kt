/*
 * Names one output port of a worker within one run; data-class equality over the three ids lets it
 * serve as a lookup key.
 */
package com.quameren.desktop.ui.screens.builder.canvas

data class CanvasOutputArtifactLayoutRef(
    val runId: String,
    val workerId: String,
    val outputPortId: String,
)
