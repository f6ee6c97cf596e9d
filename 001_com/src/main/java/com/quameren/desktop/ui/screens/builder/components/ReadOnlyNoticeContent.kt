/*
 * Shows a small muted caption explaining why editing is unavailable, and picks the wording from
 * whether a run manifest was supplied.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.quameren.desktop.domain.models.builder.WorkflowRunManifest

/**
 * Renders read only notice content.
 */
internal class ReadOnlyNoticeContent(
  private val manifest: WorkflowRunManifest?,
) {
  @Composable
  fun renderNotice(scope: LazyItemScope) {
    // A non-null manifest selects the historical-details wording; null selects the
    // running-workflow lock wording.
    Text(
      if (manifest != null) {
        "Historical details are read-only."
      } else {
        "Editing is locked while this workflow is running."
      },
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodySmall,
    )
  }
}
