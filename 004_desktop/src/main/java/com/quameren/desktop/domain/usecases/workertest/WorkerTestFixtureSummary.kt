package com.quameren.desktop.domain.usecases.workertest

/**
 * Summary of a saved fixture.
 */
data class WorkerTestFixtureSummary(
    val name: String,
    val savedAt: Long,
    val portCount: Int,
    val fileCount: Int,
    val sizeBytes: Long,
    val sourceRevision: String?,
    val schemaHash: String?,
    val caseHash: String,
)
