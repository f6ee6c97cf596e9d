package com.quameren.desktop.ui.screens.workerdesigner

import kotlinx.coroutines.flow.update

/** Displays a Gradle failure message together with the error from the build result. */
internal fun WorkerDesignerViewModel.showBuildFailure(
    displayError: String,
    buildResult: GradleBuildResult,
) {
    // The caller's summary becomes the headline message, while buildResult.error is carried into
    // fullError.
    _uiState.update {
        it.copy(
            buildState = BuildState.Error(
                message = displayError,
                fullError = buildResult.error,
            ),
        )
    }
}
