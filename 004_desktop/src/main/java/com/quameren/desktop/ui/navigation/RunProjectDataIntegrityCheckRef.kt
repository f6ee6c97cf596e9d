/*
 * Zero-argument callback that calls runProjectDataIntegrityCheck on the held view model whenever
 * it is invoked.
 */
package com.quameren.desktop.ui.navigation

import com.quameren.desktop.ui.screens.builder.WorkflowManagerViewModel

internal class WorkspaceViewModelStopRef(private val vm: WorkflowManagerViewModel) : () -> Unit {
    override fun invoke() {
        vm.runProjectDataIntegrityCheck()
    }
}
