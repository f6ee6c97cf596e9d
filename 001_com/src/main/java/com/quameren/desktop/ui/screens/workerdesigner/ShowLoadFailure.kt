/*
 * Puts a failed plug-in load's message into the screen state as a build error.
 */
package com.quameren.desktop.ui.screens.workerdesigner

import com.quameren.desktop.workerplugins.models.WorkerPluginLoadResult

import kotlinx.coroutines.flow.update

/** Displays a plug-in load failure message. */
internal fun WorkerDesignerViewModel.showLoadFailure(
    result: WorkerPluginLoadResult,
) {
    // Precondition: result must be a Failure, or the cast throws.
    _uiState.update {
        it.copy(
            buildState = BuildState.Error(
                message = (result as WorkerPluginLoadResult.Failure).message,
            ),
        )
    }
}
