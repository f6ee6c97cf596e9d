package com.quameren.desktop.ui.screens.workerdesigner

import kotlinx.coroutines.flow.update

/** Stores the built plug-in in the screen state. */
internal fun WorkerDesignerViewModel.applyBuiltPlugin(buildPlugin: GeneratedWorkerPlugin) {
    // Replaces any previously stored plugin and leaves buildState untouched.
    _uiState.update { it.copy(generatedWorkerPlugin = buildPlugin) }
}
