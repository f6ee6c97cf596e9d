package com.quameren.desktop.ui.screens.builder.components

import com.quameren.desktop.domain.models.builder.WorkerItemCounts
import com.quameren.workerplugin.sdk.domain.WorkerActivitySnapshot
import com.quameren.workerplugin.sdk.domain.WorkerStatus

/**
 * UI state for a running worker.
 *
 * Represents the current status and logs of a worker being displayed in the UI.
 *
 * @property workerId Identifier of the worker
 * @property status Current execution status
 * @property logs List of log messages from the worker
 * @property inputFiles Input files being processed by the worker
 * @property error Error message, or null if there is none
 */
data class WorkerUiState(
    val workerId: String,
    val status: WorkerStatus,
    val logs: List<String>,
    val inputFiles: String,
    val error: String? = null,
    val activity: WorkerActivitySnapshot = WorkerActivitySnapshot(),
    val items: WorkerItemCounts? = null,
)
