/*
 * Holds the serializable metadata of an artifact pinned from a workflow run, and toRef reduces it
 * to the four identifiers a PinnedArtifactRef takes, leaving out path, label, kind, format and
 * pinnedAt.
 */
package com.quameren.desktop.data.marketplace.workflows

import com.quameren.workerplugin.sdk.domain.ArtifactFormat
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import com.quameren.workerplugin.sdk.domain.PinnedArtifactRef
import kotlinx.serialization.Serializable

/**
 * Serializable metadata for an artifact pinned from a workflow run, with defaults for every field.
 */
@Serializable
data class PortablePinnedArtifact(
    val id: String = "",
    val sourceWorkflowId: String = "",
    val sourceWorkflowName: String? = null,
    val runId: String = "",
    val workerId: String = "",
    val outputPortId: String = "",
    val artifactManifestId: String = "",
    val path: String = "",
    val runRelativePath: String? = null,
    val kind: ArtifactKind = ArtifactKind.FILE,
    val format: ArtifactFormat? = null,
    val label: String? = null,
    val pinnedAt: Long = 0L
) {
    /**
     * Passes runId, workerId, outputPortId and artifactManifestId by position, so this order must
     * match the PinnedArtifactRef constructor's parameters; any field still at its default is
     * passed through unchanged.
     */
    fun toRef(): PinnedArtifactRef = PinnedArtifactRef(
        runId,
        workerId,
        outputPortId,
        artifactManifestId
    )
}
