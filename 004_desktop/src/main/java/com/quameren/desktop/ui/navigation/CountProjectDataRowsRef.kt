/*
 * Adapts the view model's countProjectDataRows into a zero-argument function object that can be
 * passed as a callback.
 */
package com.quameren.desktop.ui.navigation

import com.quameren.desktop.ui.screens.builder.WorkflowManagerViewModel

internal class WorkspaceViewModelSelectedDeleteRef(private val vm: WorkflowManagerViewModel) : () -> Unit {
    override fun invoke() {
        vm.countProjectDataRows()
    }
}
