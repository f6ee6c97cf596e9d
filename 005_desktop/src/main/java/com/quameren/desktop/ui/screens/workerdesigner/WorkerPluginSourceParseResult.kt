/*
 * Pairs the parsed schema, null when none was produced, with the diagnostics raised while parsing.
 */
package com.quameren.desktop.ui.screens.workerdesigner

import com.quameren.desktop.workerplugins.schema.WorkerPluginSchema

data class WorkerPluginSourceParseResult(
    val schema: WorkerPluginSchema?,
    val diagnostics: List<WorkerPluginSourceParseDiagnostic>,
)
