/*
 * Groups a plugin id with its optional session, generated plugin, version list and plugin metadata
 * into one value.
 */
package com.quameren.desktop.ui.screens.workerdesigner

import com.quameren.desktop.domain.workerplugin.WorkerPluginMetadata
import com.quameren.desktop.workerplugins.packages.WorkerPluginVersionInfo

data class VersionSelection(
    val pluginId: String,
    val session: PluginSession?,
    val generatedWorkerPlugin: GeneratedWorkerPlugin,
    val pluginVersions: List<WorkerPluginVersionInfo>,
    val plugins: List<WorkerPluginMetadata>,
)
