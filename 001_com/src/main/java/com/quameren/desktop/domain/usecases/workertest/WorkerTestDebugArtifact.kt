/*
 * Serializable record pairing a run-relative path with its size in bytes.
 */
package com.quameren.desktop.domain.usecases.workertest

import kotlinx.serialization.Serializable

@Serializable
data class WorkerTestDebugArtifact(
    val runRelativePath: String,
    val sizeBytes: Long,
)
