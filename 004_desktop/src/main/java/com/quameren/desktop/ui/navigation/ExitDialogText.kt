/*
 * Shows the exit dialog's message: a stop-and-save warning when the constructor flag says a
 * recording is in progress, otherwise a plain return-to-list notice.
 */
package com.quameren.desktop.ui.navigation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ExitDialogText(
    private val isRecording: Boolean,
) {
    @Composable
    fun Content() {
        Text(
            text = if (isRecording) {
                "A recording is in progress. Stop and save it, then return to the project list?"
            } else {
                "You will return to the project list."
            },
        )
    }
}
