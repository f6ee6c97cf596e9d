package com.quameren.desktop.domain.models.builder

import com.quameren.workerplugin.sdk.domain.ArtifactKind
import com.quameren.workerplugin.sdk.domain.OutputPortRef
import com.quameren.workerplugin.sdk.domain.PinnedArtifactRef
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Where a route decision reads its value from.
 */
@Serializable
sealed interface RouteDecisionSource {
    /** Read a value from a worker's output port. */
    @Serializable
    @SerialName("workerOutput")
    data class WorkerOutput(val ref: OutputPortRef) : RouteDecisionSource

    /** Read a value from a pinned artifact. */
    @Serializable
    @SerialName("pinnedArtifact")
    data class PinnedArtifact(val ref: PinnedArtifactRef) : RouteDecisionSource

    /**
     * Read a value from a project-relative file of the given [kind].
     */
    @Serializable
    @SerialName("projectPath")
    data class ProjectPath(
        val projectRelativePath: String,
        val kind: ArtifactKind,
    ) : RouteDecisionSource
}
