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
    /** Short label shown in place of a code preview, e.g. the latest version of a packaged worker. */
    val sourcePreview: String = "",
)
