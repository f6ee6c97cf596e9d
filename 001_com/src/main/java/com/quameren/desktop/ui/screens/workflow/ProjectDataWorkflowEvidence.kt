/*
 * Holds one workflow's identity and latest run: its id, folder and last write time.
 */
package com.quameren.desktop.ui.screens.workflow

import java.io.File

data class ProjectDataWorkflowEvidence(
    val workflowId: String,
    val workflowName: String,
    val latestRunId: String,
    val latestRunFolder: File,
    val lastWrittenAt: Long,
)
