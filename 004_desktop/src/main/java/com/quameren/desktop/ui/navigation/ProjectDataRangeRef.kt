package com.quameren.desktop.ui.navigation

import com.quameren.desktop.ui.screens.builder.WorkflowManagerViewModel

/**
 * All four arguments reach openProjectDbCell in the same order, unchanged.
 */
internal class WorkspaceViewModelRangeRef(private val vm: WorkflowManagerViewModel) : (String, String, Long, Long) -> Unit {
    override fun invoke(p1: String, p2: String, p3: Long, p4: Long) = vm.openProjectDbCell(p1, p2, p3, p4)
}
