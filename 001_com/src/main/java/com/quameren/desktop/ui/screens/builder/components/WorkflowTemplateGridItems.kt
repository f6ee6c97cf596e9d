/*
 * Builds the grid cell for one index: it looks up the workflow template and gives a card two
 * zero-argument actions. One action passes the template to onSelect, and the other writes it into
 * the shared selection state.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.quameren.desktop.domain.models.builder.WorkflowTemplate

class WorkflowTemplateGridItems(
  private val WorkflowTemplateItem: List<WorkflowTemplate>,
  private val onSelect: (WorkflowTemplate) -> Unit,
  private val selectedState: MutableState<WorkflowTemplate?>,
) {
  @Composable
  operator fun invoke(
    scope: LazyGridItemScope,
    index: Int,
  ) {
    // The index must lie within the template list, or List.get throws.
    val template = WorkflowTemplateItem[index]
    val callback =
      remember(onSelect, template) {
        WorkflowTemplateCallback(
          onSelect,
          template,
        )
      }
    val selectAction =
      remember(template) { WorkflowTemplateSelectAction(template, selectedState)
      }
    WorkflowTemplateCard(
      template,
      callback,
      selectAction,
    )
  }
}
