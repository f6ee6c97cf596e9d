/*
 * Zero-argument action that passes its template and the shared mutable state to
 * setSelectedWorkflowTemplate each time it is called.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.runtime.MutableState
import com.quameren.desktop.domain.models.builder.WorkflowTemplate

internal class WorkflowTemplateSelectAction(
  private val selectWorkflowTemplate: WorkflowTemplate,
  private val state:
    MutableState<WorkflowTemplate?>,
) : () -> Unit {
  override fun invoke() {
    setSelectedWorkflowTemplate(
      state,
      selectWorkflowTemplate,
    )
  }
}
