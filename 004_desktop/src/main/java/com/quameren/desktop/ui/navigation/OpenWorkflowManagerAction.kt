/*
 * Opens a workflow by id and path in the workflow manager view model, then switches the selected
 * screen to the workflow manager.
 */
package com.quameren.desktop.ui.navigation

import androidx.compose.runtime.MutableState
import com.quameren.desktop.ui.navigation.NavItem as AppScreen
import com.quameren.desktop.ui.screens.builder.WorkflowManagerViewModel
import kotlinx.coroutines.CoroutineScope

internal class OpenWorkflowManagerAction(
    private val viewModel: WorkflowManagerViewModel,
    private val workflowId: String,
    private val workflowPath: String,
    private val selectedScreen: MutableState<AppScreen>,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        viewModel.openWorkflow(workflowId, workflowPath)
        // Runs only after openWorkflow returns; if that call throws, the selected screen stays as
        // it was.
        selectedScreen.setSelectedItem(AppScreen.WorkflowManager)
    }
}
