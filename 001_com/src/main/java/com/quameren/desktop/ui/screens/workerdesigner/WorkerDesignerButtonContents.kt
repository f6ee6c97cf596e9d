/*
 * Supplies reusable button bodies for the worker designer screen: a plain dismiss label and an
 * icon-plus-label copy-prompt body. Each is a composable lambda with a RowScope receiver, so it
 * fits a Material 3 button's content slot.
 */
package com.quameren.desktop.ui.screens.workerdesigner

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object WorkerDesignerButtonContents {
    /**
     * Kept as a stored lambda, so one instance can be passed as content to any button.
     */
    internal val dismissContent: @Composable RowScope.() -> Unit = {
        Text("Dismiss")
    }

    // Copy icon, a small gap, then the label
    internal val copyPromptContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.ContentCopy, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Copy prompt for your AI")
    }
}
