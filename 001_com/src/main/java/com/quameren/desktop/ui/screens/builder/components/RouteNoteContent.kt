/*
 * Shows a fixed note in a lazy list item saying that work goes on after the chosen path of a route
 * ends, and that files are not merged.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.quameren.desktop.domain.models.builder.WorkflowControl

internal class RouteNoteContent(
    private val route: WorkflowControl.Route?
) {
    @Composable
    fun LazyItemScope.content() {
        // When route is null the fallback is worded so that the sentence still reads correctly,
        // for example "from its Route finishes".
        val routeName = route?.name ?: "its Route"
        Text(
            "Continues after the selected path from $routeName finishes. " +
            "It does not merge files."
        )
    }
}
