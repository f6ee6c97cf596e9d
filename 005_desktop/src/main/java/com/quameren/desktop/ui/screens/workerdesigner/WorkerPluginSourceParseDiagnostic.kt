/*
 * Records one problem found while parsing plugin source, with its location and message.
 */
package com.quameren.desktop.ui.screens.workerdesigner

data class WorkerPluginSourceParseDiagnostic(
    val code: String,
    val annotation: String,
    val parameter: String,
    val expression: String,
    val message: String,
)
