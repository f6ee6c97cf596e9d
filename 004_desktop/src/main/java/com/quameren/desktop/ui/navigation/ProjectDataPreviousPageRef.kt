package com.quameren.desktop.ui.navigation

import com.quameren.desktop.ui.screens.builder.WorkflowManagerViewModel

/**
 * Invoking steps project data back one page via previousProjectDbPage.
 */
internal class WorkspaceViewModelSaveRef(private val vm: WorkflowManagerViewModel) : () -> Unit {
    override fun invoke() {
        vm.previousProjectDbPage()
    }
}
