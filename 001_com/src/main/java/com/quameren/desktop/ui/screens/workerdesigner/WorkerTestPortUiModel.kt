/*
 * Describes one worker test port for display: identity, kind, cardinality, whether it is required,
 * and its accepted formats or folders.
 */
package com.quameren.desktop.ui.screens.workerdesigner

data class WorkerTestPortUiModel(
    val id: String,
    val label: String,
    val kind: String,
    val cardinality: String,
    val required: Boolean,
    val acceptedFormats: List<String>,
    val acceptsFolders: Boolean,
)
