/*
 * Named template pairing a worker type with its JSON configuration and plugin, version and
 * creation metadata.
 */
package com.quameren.desktop.domain.models.builder

import com.quameren.desktop.workerplugins.models.WorkerVersionKey
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Omitted fields get defaults per instance: a fresh UUID, current epoch milliseconds, and plugin
 * id and version derived from workerTypeId.
 */
@Serializable
data class WorkerTemplate(
    val id: String = UUID.randomUUID().toString(),
    val templateName: String,
    val workerTypeId: String,
    val displayName: String? = null,
    val configJson: String,
    val workerPluginId: String = WorkerVersionKey.basePluginId(workerTypeId),
    val workerVersion: Int? = WorkerVersionKey.versionNumber(workerTypeId),
    val schemaHash: String? = null,
    val createdAt: Long = System.currentTimeMillis()
)
