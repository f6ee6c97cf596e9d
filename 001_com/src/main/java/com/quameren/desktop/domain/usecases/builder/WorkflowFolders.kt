/*
 * Bundles a workflow's directory with its run and state directories.
 */
package com.quameren.desktop.domain.usecases.builder

import java.io.File

data class WorkflowFolders(
    val workflowDir: File,
    val runDir: File,
    val stateDir: File
)
