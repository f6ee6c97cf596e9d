/*
 * Serializable record of one worker's run: its status (initially PENDING), optional start and
 * completion times, error, per-input availability, activity snapshot, datastore receipt path and
 * item counts.
 */
package com.quameren.desktop.domain.models.builder

import com.quameren.workerplugin.sdk.domain.WorkerActivitySnapshot
import kotlinx.serialization.Serializable

/**
 * Every field except workerId has a default, so a new state needs only the id, and later changes
 * come from copy.
 */
@Serializable
data class WorkerRunState(
    val workerId: String,
    val status: WorkerRunStatus = WorkerRunStatus.PENDING,
    val startedAt: Long? = null,
    val completedAt: Long? = null,
    val error: String? = null,
    val inputAvailability: Map<String, InputAvailability> = emptyMap(),
    val activity: WorkerActivitySnapshot = WorkerActivitySnapshot(),
    /** Path to the persisted datastore receipt. */
    val datastoreReceiptPath: String? = null,
    /** Item counts of the run. */
    val items: WorkerItemCounts? = null,
)
