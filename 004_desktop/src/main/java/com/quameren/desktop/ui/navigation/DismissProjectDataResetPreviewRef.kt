/*
 * Zero-argument callback that forwards each invocation to the view model's
 * dismissProjectDataResetPreview.
 */
package com.quameren.desktop.ui.navigation

import com.quameren.desktop.ui.screens.builder.WorkflowManagerViewModel

internal class WorkspaceViewModelCancelRef(private val vm: WorkflowManagerViewModel) : () -> Unit {
    override fun invoke() {
        vm.dismissProjectDataResetPreview()
    }
}
