package com.quameren.desktop.ui.navigation

import com.quameren.desktop.ui.screens.builder.WorkflowManagerViewModel

/**
 * Invoking advances project data by one page via nextProjectDbPage.
 */
internal class WorkspaceViewModelDismissRef(private val vm: WorkflowManagerViewModel) : () -> Unit {
    override fun invoke() {
        vm.nextProjectDbPage()
    }
}
