/*
 * Bundles the workflow, run and state directories so they travel as one value.
 */
package com.quameren.desktop.domain.usecases.builder

import java.io.File

data class WorkflowFolders(
    val workflowDir: File,
    val runDir: File,
    val stateDir: File,
)
