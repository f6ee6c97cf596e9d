package com.quameren.desktop.domain.usecases.builder.itemization

import com.quameren.desktop.domain.models.builder.ReusedItemOrigin
import kotlinx.serialization.Serializable

/**
 * Worker'ın tek bir öğe için kaydettiği olay.
 */
@Serializable
data class WorkerItemEvent(
    val seq: Long,
    val at: Long,
    val index: Int,
    val itemId: String,
    val type: WorkerItemEventType,

    val inputFingerprint: String? = null,
    val executionKey: String? = null,

    val outputFolder: String? = null,
    val outputArtifactCount: Int? = null,
    val outputFingerprint: String? = null,

    val durationMs: Long? = null,
    val errorCode: String? = null,
    val error: String? = null,
    val attempt: Int = 1,

    val reusedFrom: ReusedItemOrigin? = null,
)
