/*
 * Serializable output-port record holding an artifact count plus artifact summaries, which default
 * to an empty list when omitted.
 */
package com.quameren.desktop.domain.usecases.workertest

import kotlinx.serialization.Serializable

@Serializable
data class WorkerTestOutputPort(
    val portId: String,
    val label: String,
    val artifactCount: Int,
    val artifacts: List<WorkerTestArtifactSummary> = emptyList(),
)
