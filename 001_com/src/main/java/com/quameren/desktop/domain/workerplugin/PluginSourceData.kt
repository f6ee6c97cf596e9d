package com.quameren.desktop.domain.workerplugin

import java.io.File

/**
 * Data structure for plugin source files.
 */
data class PluginSourceData(
    val metadata: WorkerPluginMetadata,
    val sourceFolder: File,
    val workerPluginCode: String?,
    val buildGradleCode: String?,
    val hasGradleWrapper: Boolean
)
