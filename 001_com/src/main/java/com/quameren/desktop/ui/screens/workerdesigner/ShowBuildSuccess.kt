package com.quameren.desktop.ui.screens.workerdesigner

import kotlinx.coroutines.flow.update

/** Displays a success message with the plugin name and version label. */
internal fun WorkerDesignerViewModel.showBuildSuccess(
    buildPlugin: GeneratedWorkerPlugin,
    versionLabel: String,
    outdatedWorkflowsNotice: String?,
) {
    // A name of "Foo" and a label of "v2" give "Foo v2", and a null notice leaves details null.
    _uiState.update {
        it.copy(
            buildState = BuildState.Success(
                pluginName = "${buildPlugin.workerPluginName} $versionLabel",
                outdatedWorkflowsNotice = outdatedWorkflowsNotice,
            ),
        )
    }
}
