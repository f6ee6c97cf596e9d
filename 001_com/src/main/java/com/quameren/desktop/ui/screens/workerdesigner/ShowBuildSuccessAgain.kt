package com.quameren.desktop.ui.screens.workerdesigner

import kotlinx.coroutines.flow.update

/** Displays a success message with the plugin name and version label. */
internal fun WorkerDesignerViewModel.showBuildSuccessAgain(
    buildPlugin: GeneratedWorkerPlugin,
    versionLabel: String,
    outdatedWorkflowsNotice: String?,
) {
    // Produces the same state as showBuildSuccess: the message is the name, a space and
    // versionLabel, and the details are the notice.
    _uiState.update {
        it.copy(
            buildState = BuildState.Success(
                pluginName = "${buildPlugin.workerPluginName} $versionLabel",
                outdatedWorkflowsNotice = outdatedWorkflowsNotice,
            ),
        )
    }
}
