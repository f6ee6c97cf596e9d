/*
 * Defines a closed, serializable set of cases for where an artifact comes from: a worker output, a
 * pinned artifact, a user path, or the runtime.
 */
package com.quameren.workerplugin.sdk.domain

import kotlinx.serialization.Serializable

@Serializable
sealed class ArtifactSource {
    @Serializable data class WorkerOutput(val ref: OutputPortRef) : ArtifactSource()
    @Serializable data class PinnedArtifact(val ref: PinnedArtifactRef) : ArtifactSource()
    @Serializable data class UserPath(val path: String) : ArtifactSource()
    /**
     * Runtime carries no data, so it is a single object rather than a data class.
     */
    @Serializable data object Runtime : ArtifactSource()
}
