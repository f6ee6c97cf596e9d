/*
 * String callback that passes its argument unchanged to the view model's openArtifact on each
 * call.
 */
package com.quameren.desktop.ui.navigation

import com.quameren.desktop.ui.screens.builder.WorkflowManagerViewModel

internal class WorkspaceViewModelOpenArtifactRef(private val vm: WorkflowManagerViewModel) : (String) -> Unit {
    override fun invoke(p1: String) = vm.openArtifact(p1)
}
