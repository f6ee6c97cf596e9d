/*
 * Renders the exit dialog's confirm button, whose label depends on whether a recording is running.
 * Its click hides the dialog, stops the recording if there is one, then closes the project.
 */
package com.quameren.desktop.ui.navigation

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quameren.desktop.plan.PlanViewModel
import com.quameren.desktop.ui.screens.builder.WorkflowManagerViewModel

internal class ExitDialogConfirmButton(
    private val exitDialogVisible: MutableState<Boolean>,
    private val isRecording: Boolean,
    private val planViewModel: PlanViewModel,
    private val workflowManagerViewModel: WorkflowManagerViewModel,
) {
    @Composable
    fun Content() {
        TextButton(
            onClick = { confirmExit(isRecording, planViewModel, workflowManagerViewModel, exitDialogVisible) },
            content = { ExitButtonContent(stopping = isRecording) },
        )
    }

    private fun confirmExit(
        isRecording: Boolean,
        planViewModel: PlanViewModel,
        workflowManagerViewModel: WorkflowManagerViewModel,
        exitDialogVisible: MutableState<Boolean>,
    ) {
        exitDialogVisible.writeExitDialogVisible(false)
        // Recording is stopped only when the flag captured at construction was true, and always
        // before the project is closed; a recording that starts after this button is built is not
        // stopped here.
        if (isRecording) planViewModel.stopRecording()
        workflowManagerViewModel.closeProject()
    }
}
