/*
 * Zero-argument callback that calls the held view model's dismissProjectDataMessage each time it
 * is invoked.
 */
package com.quameren.desktop.ui.navigation

import com.quameren.desktop.ui.screens.builder.WorkflowManagerViewModel

internal class WorkspaceViewModelClearRef(private val vm: WorkflowManagerViewModel) : () -> Unit {
    override fun invoke() {
        vm.dismissProjectDataMessage()
    }
}
