package com.quameren.desktop.domain.workerplugin

import kotlinx.serialization.Serializable

/**
 * Metadata of a worker plugin source folder, stored as `.claude/metadata.json` inside it.
 */
@Serializable
data class WorkerPluginMetadata(
    val workerPluginId: String,
    val displayName: String,
    val description: String = "",
    val createdAt: Long,
    val lastModified: Long,
)
