package com.quameren.desktop.ui.screens.workerdesigner

import com.quameren.desktop.workerplugins.models.LoadedWorkerPlugin

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Collects loaded plugin IDs emitted by the loader and updates UI state. */
private class PluginIdsCollector(
    private val viewModel: WorkerDesignerViewModel,
) : FlowCollector<Map<String, LoadedWorkerPlugin>> {
    /**
     * Each emission replaces pluginIds wholesale, and update reapplies the lambda if state changed
     * concurrently, keeping other fields intact.
     */
    override suspend fun emit(value: Map<String, LoadedWorkerPlugin>) {
        // Publish the keys of the loaded plugins into the UI state.
        viewModel._uiState.update { state -> state.copy(installedWorkerTypeIds = value.keys) }
    }
}
