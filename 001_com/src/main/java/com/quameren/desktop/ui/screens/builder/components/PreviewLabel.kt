/*
 * Labels the preview button, showing the progress text only while the draft reports a preview in
 * progress; a null draft shows plain Preview.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.quameren.desktop.ui.screens.workflow.WorkflowNodeDetailDraft

internal class PreviewLabel(
    private val draft: WorkflowNodeDetailDraft?,
) {
    @Composable
    fun RowScope.composeItem(): Unit = Text(
        if (draft?.previewInProgress == true) "Previewing…" else "Preview",
    )
}
