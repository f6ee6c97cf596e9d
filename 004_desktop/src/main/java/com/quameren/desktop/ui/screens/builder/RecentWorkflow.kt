package com.quameren.desktop.ui.screens.builder

import java.io.File

/** A workflow that recently changed the selected table, with the run folder of that change. */
data class RecentWorkflow(
    val workflowId: String,
    val workflowName: String,
    val runId: String,
    val runFolder: File,
    val at: Long,
)
