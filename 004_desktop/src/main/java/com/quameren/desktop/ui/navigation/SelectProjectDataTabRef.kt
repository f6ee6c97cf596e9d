/*
 * Callback that takes a ProjectDataTableTab and passes it to selectProjectDataTab, so callers need
 * only this function type and not the view model itself.
 */
package com.quameren.desktop.ui.navigation

import com.quameren.desktop.ui.screens.builder.ProjectDataTableTab
import com.quameren.desktop.ui.screens.builder.WorkflowManagerViewModel

internal class WorkspaceViewModelAddRef(private val vm: WorkflowManagerViewModel) : (ProjectDataTableTab) -> Unit {
    override fun invoke(p1: ProjectDataTableTab) {
        vm.selectProjectDataTab(p1)
    }
}
