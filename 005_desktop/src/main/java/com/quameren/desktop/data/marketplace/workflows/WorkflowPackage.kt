package com.quameren.desktop.data.marketplace.workflows

/** The parsed contents of a workflow package. */
data class WorkflowPackage(
    val manifest: WorkflowPackageManifest,
    val workflow: PortableWorkflow,
    val readme: String?,
    val sampleEntries: List<String>,
)
