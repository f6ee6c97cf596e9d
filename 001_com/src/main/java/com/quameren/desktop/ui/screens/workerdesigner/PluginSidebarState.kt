/*
 * Immutable state for the plugin sidebar; as a data class it is updated through copy, with every
 * field defaulted.
 */
package com.quameren.desktop.ui.screens.workerdesigner

import com.quameren.desktop.domain.workerplugin.WorkerPluginMetadata

data class PluginSidebarState(
    val plugins: List<WorkerPluginMetadata> = emptyList(),
    val isLoading: Boolean = true,
    val showNewPluginDialog: Boolean = false,
    val newPluginName: String = "",
    val installedPluginIds: Set<String> = emptySet(),
)
