/*
 * Holds a serializable snapshot of one worker's item run states, their counts and an optional
 * finalization error.
 */
package com.quameren.desktop.domain.models.builder

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent when decoding, but workerId and updatedAt are required.
 */
@Serializable
data class WorkerItemSummary(
    val schemaVersion: Int = 1,
    val workerId: String,
    val updatedAt: Long,
    val counts: WorkerItemCounts = WorkerItemCounts(),
    val items: List<WorkerItemRunState> = emptyList(),
    val finalizationError: String? = null,
)
