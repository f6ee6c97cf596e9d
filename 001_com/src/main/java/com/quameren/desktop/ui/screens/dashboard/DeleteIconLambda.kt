/*
 * Draws the small close icon inside a tab's delete button, with an accessibility label built from
 * the descriptor's title and built-in flag.
 */
package com.quameren.desktop.ui.screens.dashboard

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.quameren.desktop.dashboard.DashboardDescriptor

internal class DeleteIconLambda(
    private val descriptor: DashboardDescriptor
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Built-in dashboards read as a removal, e.g. "Remove Sales", and all others as a
        // deletion, e.g. "Delete Sales dashboard".
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = if (descriptor.isBuiltIn) {
                "Remove ${descriptor.title}"
            } else {
                "Delete ${descriptor.title} dashboard"
            },
            modifier = Modifier.size(16.dp)
        )
    }
}
