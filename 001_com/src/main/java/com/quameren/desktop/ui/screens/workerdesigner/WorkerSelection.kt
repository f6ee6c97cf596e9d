/*
 * Groups a chosen plugin id with its session, optional generated worker plugin, available versions
 * and plugin metadata into one private immutable value.
 */
package com.quameren.desktop.ui.screens.workerdesigner

import com.quameren.desktop.domain.workerplugin.WorkerPluginMetadata
import com.quameren.desktop.workerplugins.packages.WorkerPluginVersionInfo

private data class WorkerSelection(
    val pluginId: String,
    val session: PluginSession,
    val generatedWorkerPlugin: GeneratedWorkerPlugin?,
    val pluginVersions: List<WorkerPluginVersionInfo>,
    val plugins: List<WorkerPluginMetadata>,
)
