package com.quameren.desktop.domain.marketplace

import com.quameren.desktop.data.marketplace.workflows.PortableRequiredCredential

/**
 * Setup checklist for a workflow: sample import directory, required credentials, dependencies
 * and warnings.
 */
data class WorkflowSetupChecklist(
    val sampleImportDir: String?,
    val requiredCredentials: List<PortableRequiredCredential>,
    val dependencies: List<WorkflowDependencyNote>,
    val warnings: List<String>,
)
