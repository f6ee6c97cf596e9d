/*
 * Boolean callback that forwards each value, true or false, straight to the view model's
 * setShowProjectDataMetadata.
 */
package com.quameren.desktop.ui.navigation

import com.quameren.desktop.ui.screens.builder.WorkflowManagerViewModel

internal class WorkspaceViewModelSetBusyRef(private val vm: WorkflowManagerViewModel) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        vm.setShowProjectDataMetadata(p1)
    }
}
