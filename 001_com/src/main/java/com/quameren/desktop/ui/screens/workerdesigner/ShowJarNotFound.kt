package com.quameren.desktop.ui.screens.workerdesigner

import kotlinx.coroutines.flow.update

/** Displays an error if the Gradle build did not produce a JAR. */
internal fun WorkerDesignerViewModel.showJarNotFound() {
    // A fixed message with no details, since no error object is passed in.
    _uiState.update {
        it.copy(
            buildState = BuildState.Error(
                message = "JAR not found after build",
            ),
        )
    }
}
