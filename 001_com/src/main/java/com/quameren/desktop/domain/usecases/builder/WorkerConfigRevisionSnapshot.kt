/*
 * Holds a WorkerInstance's id, its active config and its named config snapshots in a serializable
 * data class, leaving out every other instance field.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.workerplugin.sdk.domain.WorkerConfig
import kotlinx.serialization.Serializable

/**
 * A serializable form holding only a WorkerInstance's id, current config and
 * keyed config snapshots.
 */
@Serializable
data class WorkerConfigRevisionSnapshot(
    val id: String,
    val config: WorkerConfig,
    val configSnapshots: Map<String, WorkerConfig>
) {
    companion object {
        /**
         * Reads only the instance's id, config and configSnapshots at the moment of the call, with
         * no other instance data taken.
         */
        fun fromWorkerInstance(workerInstance: WorkerInstance): WorkerConfigRevisionSnapshot {
            return WorkerConfigRevisionSnapshot(
                id = workerInstance.id,
                config = workerInstance.config,
                configSnapshots = workerInstance.configSnapshots
            )
        }
    }
}
