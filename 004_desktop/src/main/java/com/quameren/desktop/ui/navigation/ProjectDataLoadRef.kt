/*
 * String callback that passes its argument unchanged to the view model's openOutputFolder on each
 * call.
 */
package com.quameren.desktop.ui.navigation

import com.quameren.desktop.ui.screens.builder.WorkflowManagerViewModel

internal class WorkspaceViewModelOpenRef(private val vm: WorkflowManagerViewModel) : (String) -> Unit {
    override fun invoke(p1: String) = vm.openOutputFolder(p1)
}
