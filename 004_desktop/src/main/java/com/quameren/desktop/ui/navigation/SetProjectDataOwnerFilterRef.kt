package com.quameren.desktop.ui.navigation

import com.quameren.desktop.ui.screens.builder.WorkflowManagerViewModel

/**
 * Null passes through to selectProjectDbPanelItem, as the parameter is nullable.
 */
internal class WorkspaceViewModelSetWorkflowRef(private val vm: WorkflowManagerViewModel) : (String?) -> Unit {
    override fun invoke(p1: String?) {
        vm.selectProjectDbPanelItem(p1)
    }
}
