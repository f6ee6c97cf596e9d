/*
 * Renders a lazy-list button that adds a new path to a route. It builds an updated route and hands
 * it to the caller's onChange callback instead of changing any state itself.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import com.quameren.desktop.domain.models.builder.PredicateCombinator
import com.quameren.desktop.domain.models.builder.PredicateGroup
import com.quameren.desktop.domain.models.builder.RoutePath
import com.quameren.desktop.domain.models.builder.WorkflowControl
import java.util.UUID

internal class AddPathButton(
    private val route: WorkflowControl.Route,
    private val onChange: (WorkflowControl.Route) -> Unit,
) {
    @Composable
    fun LazyItemScope.composeItem(): Unit {
        // Counts only paths with a non-null predicate. With 14 such paths the button stays
        // enabled; one more click reaches 15 and disables it.
        val enabled = route.paths.count { path -> path.predicate != null } < 15
        // The click expects at least one path, because last() is taken as the path that stays at
        // the end.
        OutlinedButton(
            onClick = {
                val otherwise = route.paths.last()
                val path = RoutePath(UUID.randomUUID().toString(), "New path", PredicateGroup(PredicateCombinator.ALL, listOf(defaultLiteral())))
                // The new path goes in before the last one, which stays at the end.
                onChange(route.copy(paths = route.paths.dropLast(1) + path + otherwise))
            },
            enabled = enabled,
            content = ButtonStyles.FlowControlButtonLabels.addPathButtonContent(),
        )
    }
}
