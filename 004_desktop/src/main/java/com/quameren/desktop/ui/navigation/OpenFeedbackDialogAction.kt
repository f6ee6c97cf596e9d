/*
 * Binds a view model and a visibility flag into a no-argument callback that passes both to
 * openFeedbackDialog on every call.
 */
package com.quameren.desktop.ui.navigation

import androidx.compose.runtime.MutableState
import com.quameren.desktop.ui.screens.builder.WorkflowManagerViewModel

internal class OpenFeedbackDialogAction(
    private val viewModel: WorkflowManagerViewModel,
    private val visibleState: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        openFeedbackDialog(viewModel, visibleState)
    }
}
