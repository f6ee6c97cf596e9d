/*
 * Serializable record of a worker's id, type and plugin; version and schema hash default to null,
 * so decoded input may omit them.
 */
package com.quameren.desktop.domain.usecases.builder

import kotlinx.serialization.Serializable

@Serializable
data class PreparedWorkerLock(
    val workerId: String,
    val workerTypeId: String,
    val workerPluginId: String,
    val workerVersion: Int? = null,
    val schemaHash: String? = null,
)
