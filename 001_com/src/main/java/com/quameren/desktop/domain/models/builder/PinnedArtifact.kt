package com.quameren.desktop.domain.models.builder

import com.quameren.workerplugin.sdk.domain.ArtifactFormat
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import com.quameren.workerplugin.sdk.domain.PinnedArtifactRef
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * A pinned run artifact that also records the workflow it is used in and the workflow it came from.
 */
@Serializable
public data class PinnedArtifact(
    /** Identity of this pin. */
    val id: String = UUID.randomUUID().toString(),
    /** Workflow the pin is *used in*. */
    val workflowId: String,
    /** Workflow the artifact was produced by. */
    val sourceWorkflowId: String,
    /** Name of the [sourceWorkflowId] workflow, if recorded. */
    val sourceWorkflowName: String? = null,
    val runId: String,
    val workerId: String,
    val outputPortId: String,
    val artifactManifestId: String,
    /** Path of the artifact file. */
    val path: String,
    /** Run-relative path, when known. */
    val runRelativePath: String? = null,
    val kind: ArtifactKind,
    val format: ArtifactFormat? = null,
    /** Optional user-facing label. */
    val label: String? = null,
    val pinnedAt: Long = System.currentTimeMillis(),
) {
    /** The SDK reference to this artifact. */
    public fun toRef(): PinnedArtifactRef = PinnedArtifactRef(
        runId = runId,
        workerId = workerId,
        outputPortId = outputPortId,
        artifactManifestId = artifactManifestId,
    )
}
