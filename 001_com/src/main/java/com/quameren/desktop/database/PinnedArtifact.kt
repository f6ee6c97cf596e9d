/*
 * Immutable value identifying a pinned artifact by run, worker, output port and manifest, plus its
 * path, kind and pin time.
 */
package com.quameren.desktop.database

/**
 * Data class equality compares all fourteen properties, pinnedAt included.
 */
data class PinnedArtifact(
    val id: String,
    val workflowId: String,
    val sourceWorkflowId: String,
    val sourceWorkflowName: String?,
    val runId: String,
    val workerId: String,
    val outputPortId: String,
    val artifactManifestId: String,
    val path: String,
    val runRelativePath: String?,
    val kind: String,
    val formatJson: String?,
    val label: String?,
    val pinnedAt: Long,
)
