package com.quameren.desktop.ui.screens.workerdesigner

import com.quameren.desktop.workerplugins.models.LoadedWorkerPlugin

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Collects sidebar plugin IDs and stores them in the UI state. */
private class SidebarPluginIdsCollector(
    private val viewModel: WorkerDesignerViewModel,
) : FlowCollector<Map<String, LoadedWorkerPlugin>> {
    /**
     * Each emission replaces the sidebar's ID set instead of merging, so an empty map clears it
     * and only sidebarState changes.
     */
    override suspend fun emit(value: Map<String, LoadedWorkerPlugin>) {
        // Publish the keys of the loaded plugins into the sidebar state.
        viewModel._uiState.update { state ->
            state.copy(sidebarState = state.sidebarState.copy(installedPluginIds = value.keys))
        }
    }
}
