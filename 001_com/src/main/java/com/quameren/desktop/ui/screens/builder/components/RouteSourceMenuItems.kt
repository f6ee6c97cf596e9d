/*
 * Supplies dropdown entries for choosing where a route takes its decision from, listing worker
 * outputs first and then pinned artifacts, each under its label. Picking an entry sets the shared
 * expanded state to false and hands onSelect a copy of the route with the new decisionSource,
 * leaving the original route object unchanged. DropdownItems extends ColumnScope, so it must be
 * called inside a menu's column content.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quameren.desktop.domain.models.builder.RouteDecisionSource
import com.quameren.desktop.domain.models.builder.WorkflowControl

internal class RouteSourceMenuItems(
    private val workerOutputs: List<Pair<String, RouteDecisionSource.WorkerOutput>>,
    private val pinnedArtifacts: List<Pair<String, RouteDecisionSource.PinnedArtifact>>,
    private val onSelect: (WorkflowControl.Route) -> Unit,
    private val route: WorkflowControl.Route,
    private val expanded: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.DropdownItems() {
        (workerOutputs + pinnedArtifacts).forEach { (label, source) ->
            DropdownMenuItem(
                text = { SourceLabel(label) },
                onClick = { selectSource(onSelect, route, source, expanded) }
            )
        }
        // With no sources at all, one placeholder entry is shown, and clicking it only closes the
        // menu.
        if (workerOutputs.isEmpty() && pinnedArtifacts.isEmpty()) {
            DropdownMenuItem(
                text = ButtonStyles.FlowControlButtonLabels.emptyLabel(),
                onClick = { closeMenu(expanded) }
            )
        }
    }

    private fun selectSource(
        onSelect: (WorkflowControl.Route) -> Unit,
        route: WorkflowControl.Route,
        source: RouteDecisionSource,
        expanded: MutableState<Boolean>,
    ) {
        expanded.assignFlag(false)
        onSelect(route.copy(decisionSource = source))
    }

    private fun closeMenu(expanded: MutableState<Boolean>) {
        expanded.assignFlag(false)
    }
}
