package com.quameren.desktop.domain.models.builder

import kotlinx.serialization.Serializable

/** Worker artifact index. */
@Serializable
data class WorkerDebugArtifactManifest(
    val workerId: String,
    val artifacts: List<DebugArtifactEntry> = emptyList(),
    val truncated: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
)
