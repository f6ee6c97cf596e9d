package com.quameren.desktop.data.marketplace.workflows

import com.quameren.workerplugin.sdk.domain.ArtifactKind
import com.quameren.workerplugin.sdk.domain.PinnedArtifactRef
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized polymorphically: each variant's SerialName is written as its type tag, so renaming a
 * class keeps stored data readable, but changing a tag breaks it.
 */
@Serializable
public sealed interface PortableRouteDecisionSource {
    /** The output of a worker, referenced by its output port. */
    @Serializable @SerialName("workerOutput")
    public data class WorkerOutput(val ref: PortableOutputPortRef) : PortableRouteDecisionSource

    /** A pinned artifact. */
    @Serializable @SerialName("pinnedArtifact")
    public data class PinnedArtifact(val ref: PinnedArtifactRef) : PortableRouteDecisionSource

    /** A project path of the given artifact kind. */
    @Serializable @SerialName("projectPath")
    public data class ProjectPath(
        val path: String,
        val kind: ArtifactKind,
    ) : PortableRouteDecisionSource
}
