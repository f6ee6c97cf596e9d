package com.quameren.desktop.domain.usecases.workertest

import com.quameren.workerplugin.sdk.domain.ArtifactFormat
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import kotlinx.serialization.Serializable

/**
 * Serializable summary of an artifact's metadata.
 */
@Serializable
data class WorkerTestArtifactSummary(
    val runRelativePath: String,
    val kind: ArtifactKind,
    val format: ArtifactFormat? = null,
    val sizeBytes: Long? = null,
    val sha256: String? = null,
)
