/*
 * Fills an open dropdown with the workflow's workers that are not yet connected. Picking one sets
 * the shared expanded state to false, which closes the menu, and then reports the worker's id.
 * When no unconnected worker is left, a single item with no action is shown instead, and it only
 * closes the menu.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.Workflow

internal class WorkerDropdownContent(
    private val workflow: Workflow,
    private val connectedIds: Set<String>,
    private val onSelected: (String) -> Unit,
    private val expanded: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.content() {
        // Workers whose ids are in connectedIds are left out, so an already connected worker can't
        // be picked twice.
        for (instance in workflow.workers.filter { instance -> instance.id !in connectedIds }) {
            DropdownMenuItem(
                text = { WorkerNameLabel(instance).Content() },
                onClick = {
                    expanded.value = false
                    onSelected(instance.id)
                }
            )
        }
        // Shown only when every worker is already connected.
        if (workflow.workers.all { instance -> instance.id in connectedIds }) {
            // all() is true for an empty list, so this item also appears when the workflow has no
            // workers at all.
            DropdownMenuItem(
                text = ButtonStyles.FlowControlButtonLabels.allConnectedLabel(),
                onClick = { expanded.value = false }
            )
        }
    }
}
