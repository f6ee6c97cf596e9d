/*
 * A serializable record for one worker-test port, carrying optional numeric fields, substitution
 * text and artifact summaries.
 */
package com.quameren.desktop.mcp

import com.quameren.desktop.domain.usecases.workertest.WorkerTestArtifactSummary
import kotlinx.serialization.Serializable

/**
 * The defaults let kotlinx.serialization decode input that leaves out any of these optional
 * fields.
 */
@Serializable
data class IpekMcpWorkerTestPort(
    val portId: String,
    val label: String,
    val requested: Int? = null,
    val resolved: Int? = null,
    val artifactCount: Int? = null,
    val substitution: String? = null,
    val artifacts: List<WorkerTestArtifactSummary> = emptyList()
)
