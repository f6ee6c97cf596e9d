/*
 * String callback that hands its argument unchanged to previewProjectDataOwnerReset on the held
 * view model.
 */
package com.quameren.desktop.ui.navigation

import com.quameren.desktop.ui.screens.builder.WorkflowManagerViewModel

internal class WorkspaceViewModelRemoveRef(private val vm: WorkflowManagerViewModel) : (String) -> Unit {
    override fun invoke(p1: String) {
        vm.previewProjectDataOwnerReset(p1)
    }
}
