package com.quameren.desktop.data.marketplace.workflows

import kotlinx.serialization.Serializable

/**
 * manifest.json of a workflow package: what it is, where its parts lie inside the zip, and the
 * workers it needs. Fields missing from the file take these defaults.
 */
@Serializable
data class WorkflowPackageManifest(
    val kind: String = "workflow",
    val packageFormatVersion: Int = 1,
    val flowId: String = "",
    val version: Int = 1,
    val displayName: String = "",
    val minAppVersion: String? = null,
    val workflowPath: String = "workflow.json",
    val readmePath: String = "README.md",
    val samplesDir: String = "samples",
    val embeddedWorkersDir: String = "workers",
    val requiredWorkers: List<WorkflowPackageWorkerDependency> = emptyList(),
)
