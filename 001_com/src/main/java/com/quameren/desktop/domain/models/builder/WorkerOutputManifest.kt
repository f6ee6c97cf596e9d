package com.quameren.desktop.domain.models.builder

import kotlinx.serialization.Serializable

/**
 * Represents the outputs produced by a worker, keyed by output port.
 */
@Serializable
data class WorkerOutputManifest(
    val workerId: String,
    val outputsByPort: Map<String, OutputPortArtifactManifest> = emptyMap(),
    val createdAt: Long = System.currentTimeMillis()
)
