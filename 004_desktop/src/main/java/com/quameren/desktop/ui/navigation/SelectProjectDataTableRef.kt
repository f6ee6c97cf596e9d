/*
 * Wraps the view model as a one-string callback for selectProjectDbTable and keeps the view model
 * privately for as long as the callback lives.
 */
package com.quameren.desktop.ui.navigation

import com.quameren.desktop.ui.screens.builder.WorkflowManagerViewModel

/**
 * Passes the string to selectProjectDbTable unchanged.
 */
internal class WorkspaceViewModelSelectRef(private val vm: WorkflowManagerViewModel) : (String) -> Unit {
    override fun invoke(p1: String) {
        vm.selectProjectDbTable(p1)
    }
}
