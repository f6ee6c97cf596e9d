/*
 * Holds a worker instance's id, type, plugin, version and schema hash as a serializable value, and
 * the companion factory fills each field straight from a WorkerInstance.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.WorkerInstance
import kotlinx.serialization.Serializable

@Serializable
data class WorkerGraphRevisionSnapshot(
    val id: String,
    val workerTypeId: String,
    val workerPluginId: String,
    val workerVersion: Int?,
    val schemaHash: String?,
) {
    companion object {
        /**
         * Copies fields by name with no checks, so a null version or schema hash passes through
         * unchanged.
         */
        fun fromWorkerInstance(workerInstance: WorkerInstance): WorkerGraphRevisionSnapshot {
            return WorkerGraphRevisionSnapshot(
                id = workerInstance.id,
                workerTypeId = workerInstance.workerTypeId,
                workerPluginId = workerInstance.workerPluginId,
                workerVersion = workerInstance.workerVersion,
                schemaHash = workerInstance.schemaHash,
            )
        }
    }
}
