/*
 * Holds one worker item's run record as an immutable serializable value: identifying keys, status,
 * timing, error details, output results, attempt count and optional reuse origin.
 */
package com.quameren.desktop.domain.models.builder

import kotlinx.serialization.Serializable

/**
 * Defaulted properties may be absent when decoding, giving PENDING status, zero artifacts, one
 * attempt and nulls.
 */
@Serializable
data class WorkerItemRunState(
    val index: Int,
    val itemId: String,
    val sourceKey: String,
    val displayKey: String,
    val folderName: String,
    val status: WorkerItemStatus = WorkerItemStatus.PENDING,
    val sourcePath: String? = null,
    val inputFingerprint: String? = null,
    val executionKey: String? = null,
    val outputFolder: String? = null,
    val startedAt: Long? = null,
    val completedAt: Long? = null,
    val durationMs: Long? = null,
    val errorCode: String? = null,
    val error: String? = null,
    val outputArtifactCount: Int = 0,
    val outputFingerprint: String? = null,
    val attempts: Int = 1,
    val reusedFrom: ReusedItemOrigin? = null,
)
