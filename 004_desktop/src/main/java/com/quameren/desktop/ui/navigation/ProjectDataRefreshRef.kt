package com.quameren.desktop.ui.navigation

import com.quameren.desktop.ui.screens.builder.WorkflowManagerViewModel

/**
 * Zero-argument callback bound to this view model's refreshProjectDb().
 */
internal class WorkspaceViewModelRef(private val vm: WorkflowManagerViewModel) : () -> Unit {
    override fun invoke() = vm.refreshProjectDb()
}
