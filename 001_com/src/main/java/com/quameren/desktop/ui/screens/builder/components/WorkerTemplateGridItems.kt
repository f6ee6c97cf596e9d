/*
 * Builds the grid cell for one index: it looks up the worker template, resolves a display name
 * through the plugin map, and hands both to a card with two zero-argument actions. One action
 * passes the template to onSelect, and the other writes it into the shared selection state.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.quameren.desktop.domain.models.builder.WorkerTemplate
import com.quameren.desktop.workerplugins.models.LoadedWorkerPlugin

class WorkerTemplateGridItems(
  private val WorkerTemplateItem: List<WorkerTemplate>,
  private val pluginsById: Map<String, LoadedWorkerPlugin?>,
  private val onSelect: (WorkerTemplate) -> Unit,
  private val selectedState: MutableState<WorkerTemplate?>,
) {
  @Composable
  operator fun invoke(
    scope: LazyGridItemScope,
    index: Int,
  ) {
    // The index must lie within the template list, or List.get throws.
    val template = WorkerTemplateItem[index]
    // Prefer the plugin id, fall back to the worker type id.
    val displayName =
      pluginsById[template.workerPluginId]?.displayName
        ?: pluginsById[template.workerTypeId]?.displayName
    // This is also keyed on onSelect, so a new handler yields a new callback.
    val callback =
      remember(onSelect, template) { WorkerTemplateCallback(onSelect, template) }
    val selectAction =
      remember(template) { WorkerTemplateSelectAction(template, selectedState)
      }
    // displayName is null when neither id maps to a plugin.
    WorkerTemplateCard(
      template,
      displayName,
      callback,
      selectAction,
    )
  }
}
