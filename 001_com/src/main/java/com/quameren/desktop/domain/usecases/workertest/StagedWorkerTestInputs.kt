/*
 * Groups the staged test input bindings and requested counts, hashes keyed by staged path, and
 * total file and byte counts.
 */
package com.quameren.desktop.domain.usecases.workertest

internal data class StagedWorkerTestInputs(
    val bindings: Map<String, WorkerTestInputBinding>,
    val requestedCounts: Map<String, Int>,
    val hashesByStagedPath: Map<String, String>,
    val totalFiles: Int,
    val totalBytes: Long,
)
