/*
 * Renders the items of a destination dropdown as a composable that runs inside a ColumnScope, with
 * one item per entry in destinations. Each item shows the tenant and dashboard labels above a
 * smaller line of address details. Its click handler closes the menu through the shared expanded
 * state, then passes the option to onSelect only when its destinationId differs from the current
 * destination's. Instances are passed where ColumnScope content is expected, so invoke only
 * forwards the scope to RenderMenuItems.
 */
package com.quameren.desktop.ui.screens.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import com.quameren.desktop.dashboard.HostedDashboardDestination

internal class DestinationMenuContent : @Composable (ColumnScope) -> Unit {
    private val destinations: List<HostedDashboardDestination>
    private val destination: HostedDashboardDestination?
    private val onSelect: (HostedDashboardDestination) -> Unit
    /**
     * Menu-open flag: every click sets it to false before any selection is reported, so the menu
     * closes even when the same destination is clicked again.
     */
    private val expanded: MutableState<Boolean>

    constructor(
        destinations: List<HostedDashboardDestination>,
        destination: HostedDashboardDestination?,
        onSelect: (HostedDashboardDestination) -> Unit,
        expanded: MutableState<Boolean>,
    ) {
        this.destinations = destinations
        this.destination = destination
        this.onSelect = onSelect
        this.expanded = expanded
    }

    @Composable
    override fun invoke(scope: ColumnScope) {
        scope.RenderMenuItems()
    }

    @Composable
    fun ColumnScope.RenderMenuItems() {
        for (option in destinations) {
            // Keyed on option, destination and onSelect, so the handler is rebuilt when the
            // current destination or callback changes and is otherwise reused across
            // recompositions.
            val onClick: () -> Unit =
                remember(option, destination, onSelect) { { selectDestination(option, destination, onSelect, expanded) } }
            DropdownMenuItem(
                text = {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(text = "${option.tenantLabel} · ${option.dashboardLabel}")
                        Text(
                            text = "${option.publicUrl} · ${option.managedDomain} employees",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                },
                onClick = onClick,
            )
        }
    }

    private fun selectDestination(
        clicked: HostedDashboardDestination,
        current: HostedDashboardDestination?,
        onSelect: (HostedDashboardDestination) -> Unit,
        expanded: MutableState<Boolean>,
    ) {
        expanded.setExpanded(false)
        // Because ids are compared, a click on the destination that is already selected only
        // closes the menu. When current is null the comparison is against null, so onSelect fires
        // unless the clicked id is also null.
        if (clicked.destinationId != current?.destinationId) {
            onSelect(clicked)
        }
    }
}
