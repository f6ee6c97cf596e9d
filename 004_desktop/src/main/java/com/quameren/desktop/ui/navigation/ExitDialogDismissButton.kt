/*
 * Renders the exit dialog's cancel button, which only hides the dialog by writing false to the
 * shared visibility state, leaving any recording and the open project untouched.
 */
package com.quameren.desktop.ui.navigation

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ExitDialogDismissButton(
    private val exitDialogVisible: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        TextButton(
            onClick = { dismissDialog(exitDialogVisible) },
            content = { with(CancelButtonContent) { Content() } },
        )
    }

    private fun dismissDialog(exitDialogVisible: MutableState<Boolean>) {
        exitDialogVisible.writeExitDialogVisible(false)
    }
}
