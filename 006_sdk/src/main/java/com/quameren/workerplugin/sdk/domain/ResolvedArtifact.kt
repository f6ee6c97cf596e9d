package com.quameren.workerplugin.sdk.domain

import java.io.File
import kotlinx.serialization.Serializable

/** Runtime-resolved, path-bearing artifact reference. **/
@Serializable
data class ResolvedArtifact(
    /** Runtime-local path that may be opened by file APIs. **/
    val path: String,
    /** Artifact semantic classification for this resolved value. **/
    val kind: ArtifactKind,
    /** File format descriptor for file-backed artifacts. **/
    val format: ArtifactFormat? = null,
    /** Indicates how this artifact was provided. **/
    val source: ArtifactSource = ArtifactSource.Runtime,
) {
    /**
     * Convenience accessor for path-based file APIs.
     */
    fun asFile(): File = File(path)
}
