/*
 * Lays out a route editor's preview and save buttons side by side, each weighted to half the row.
 * Clicks go straight to the supplied callbacks. Each button's enabled state comes from the draft
 * and the lock flag.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.quameren.desktop.ui.screens.workflow.WorkflowNodeDetailDraft

/**
 * Renders route editor actions.
 */
internal class RouteDetailActions(
  private val draft: WorkflowNodeDetailDraft?,
  private val onPreview: () -> Unit,
  private val locked: Boolean,
  private val onSave: () -> Unit,
) {
  @Composable
  fun renderActions(scope: LazyItemScope) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      // Preview is disabled only while previewInProgress is true, so a null draft still leaves it
      // enabled.
      OutlinedButton(
        onClick = onPreview,
        modifier = Modifier
          .weight(1f)
          .testTag("flow_control_preview"),
        enabled = draft?.previewInProgress != true,
      ) {
        with(PreviewLabel(draft)) { composeItem() }
      }
      // Save needs a dirty draft, no external workflow revision and no lock. A null draft makes
      // the dirty check false and disables it.
      Button(
        onClick = onSave,
        modifier = Modifier
          .weight(1f)
          .testTag("flow_control_save"),
        enabled = draft?.dirty == true && draft.externalWorkflowRevision == null && !locked,
        content = ButtonStyles.FlowControlButtonLabels.saveLabel(),
      )
    }
  }

}

