/*
 * Zero-argument action that passes its template and the shared state to setSelectedWorkerTemplate.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.runtime.MutableState
import com.quameren.desktop.domain.models.builder.WorkerTemplate

internal class WorkerTemplateSelectAction(
  private val selectWorkerTemplate: WorkerTemplate,
  private val state:
    MutableState<WorkerTemplate?>,
) : () -> Unit {
  override fun invoke() {
    setSelectedWorkerTemplate(
      state,
      selectWorkerTemplate,
    )
  }
}
