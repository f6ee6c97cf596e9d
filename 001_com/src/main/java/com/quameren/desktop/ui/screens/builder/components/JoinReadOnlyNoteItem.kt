/*
 * Shows one muted note on a Join explaining why it cannot be edited, or how it is removed when it
 * can.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.quameren.desktop.domain.models.builder.WorkflowRunManifest

class JoinReadOnlyNoteItem(
    private val manifest: WorkflowRunManifest?,
    private val isRunning: Boolean
) {
    @Composable
    fun renderNote(scope: LazyItemScope) {
        Text(
            when {
                manifest != null -> "Historical details are read-only."
                isRunning -> "Editing is locked while this workflow is running."
                else -> "Join is paired automatically. Delete it together with its Route."
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
