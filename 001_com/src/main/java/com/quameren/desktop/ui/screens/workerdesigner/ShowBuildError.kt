package com.quameren.desktop.ui.screens.workerdesigner

import kotlinx.coroutines.flow.update

/** Displays the exception's message as a build error. */
internal fun WorkerDesignerViewModel.showBuildError(error: Exception) {
    // An exception with a null message still shows text, falling back to "Unknown error".
    _uiState.update {
        it.copy(
            buildState = BuildState.Error(
                message = error.message ?: "Unknown error",
            ),
        )
    }
}
