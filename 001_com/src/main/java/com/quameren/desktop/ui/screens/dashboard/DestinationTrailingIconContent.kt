/*
 * Draws the standard exposed-dropdown trailing arrow as a composable object, using whatever
 * isExpanded reports from the shared expanded state on each recomposition.
 */
package com.quameren.desktop.ui.screens.dashboard

import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DestinationTrailingIconContent(
    private val expanded: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.isExpanded())
    }
}
