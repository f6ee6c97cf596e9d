/*
 * Serializable record of one port's requested and resolved counts, with substitution defaulting to
 * null and artifact summaries to an empty list.
 */
package com.quameren.desktop.domain.usecases.workertest

import kotlinx.serialization.Serializable

@Serializable
data class WorkerTestResolvedPort(
    val portId: String,
    val label: String,
    val requested: Int,
    val resolved: Int,
    val substitution: String? = null,
    val artifacts: List<WorkerTestArtifactSummary> = emptyList(),
)
