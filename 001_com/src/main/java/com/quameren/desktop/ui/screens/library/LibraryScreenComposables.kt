/*
 * Holds fixed button labels as composable lambdas that take a RowScope, so each can serve as a
 * button's row content and is created once in a singleton object.
 */
package com.quameren.desktop.ui.screens.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object LibraryScreenComposables {
    /**
     * Each lambda ignores its RowScope argument and only emits a Text with its label.
     */
    val ReplaceAnywayButton: @Composable (RowScope) -> Unit = @Composable { Text(text = "Replace anyway") }
    val CancelButton: @Composable (RowScope) -> Unit = @Composable { Text(text = "Cancel") }
    val BackToWorkflowButton: @Composable (RowScope) -> Unit = @Composable { Text(text = "Back to workflow") }
    val DoneButton: @Composable (RowScope) -> Unit = @Composable { Text(text = "Done") }
    val CloseButton: @Composable (RowScope) -> Unit = @Composable { Text(text = "Close") }
}
