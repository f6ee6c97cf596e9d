package com.quameren.desktop.domain.models.builder

import com.quameren.workerplugin.sdk.domain.WorkerItemizationMode
import kotlinx.serialization.Serializable

/**
 * Item plan for Worker node
 */
@Serializable
data class WorkerItemPlan(
    val schemaVersion: Int = SCHEMA_VERSION,

    val workerId: String,

    val mode: WorkerItemizationMode,

    val iteratedInputPortId: String,

    /** Fingerprint of worker definition */
    val workerFingerprint: String,

    /** Fingerprint of the broadcast input values */
    val broadcastInputFingerprint: String,

    val createdAt: Long,

    val total: Int,

    val items: List<WorkerItemPlanEntry> = emptyList(),
) {
    companion object {
        /**
         * Default for schemaVersion, so new plans carry it; a stored plan lacking that field also
         * deserializes as this version.
         */
        const val SCHEMA_VERSION = 1
    }
}
