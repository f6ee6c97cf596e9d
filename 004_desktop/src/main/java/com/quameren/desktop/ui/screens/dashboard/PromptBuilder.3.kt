package com.quameren.desktop.ui.screens.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.quameren.desktop.dashboard.DashboardDescriptor
import com.quameren.desktop.dashboard.DashboardServerSession
import javax.swing.JComponent

@Composable
private fun DashboardInlineDelete(
    dashboard: DashboardDescriptor,
    error: String?,
    onDelete: () -> Unit,
    onCancel: () -> Unit,
) {
    // Built-in dashboards are only removed from view, so the wording says "Remove" instead of
    // "Delete".
    val builtIn = dashboard.isBuiltIn
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.errorContainer)
            .padding(horizontal = 14.dp, vertical = 8.dp)
            .testTag("dashboard-inline-delete"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // An error replaces the explanation and switches the text to the error color.
        val message = error
            ?: if (builtIn) "Runs and their history stay in each workflow's run folders. To show it again, right-click any dashboard tab."
            else "Its source, builds, settings, permissions, and render cache will be removed."
        // Weight lets the text take the leftover width while the buttons keep theirs.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                if (builtIn) "Remove ${dashboard.title}?" else "Delete ${dashboard.title}?",
                style = MaterialTheme.typography.labelLarge,
            )
            Text(
                message,
                style = MaterialTheme.typography.labelSmall,
                color = if (error == null) MaterialTheme.colorScheme.onErrorContainer
                else MaterialTheme.colorScheme.error,
            )
        }
        TextButton(onClick = onCancel) { Text("Cancel") }
        TextButton(onClick = onDelete) { Text(if (builtIn) "Remove" else "Delete") }
    }
}

// Picks the first default name that no existing dashboard title uses, ignoring case and surrounding blanks.
fun nextDashboardName(dashboards: List<DashboardDescriptor>): String {
    val used = dashboards.map { it.title.trim().lowercase() }.toSet()
    val candidates = listOf("Dashboard") + (2..6).map { "Dashboard $it" }
    // With titles " dashboard " and "Dashboard 2" this returns "Dashboard 3"; once all six are
    // taken it returns "New dashboard" unchecked.
    return candidates.firstOrNull { it.lowercase() !in used } ?: "New dashboard"
}

@Composable
fun DashboardServerSurface(
    server: DashboardServerSession,
    factory: (DashboardServerSession) -> JComponent,
    background: Color,
    modifier: Modifier = Modifier,
) {
    // A new session token throws away this subtree and its remembered state, so the Swing surface
    // is mounted again for the new session.
    key(server.sessionToken) {
        // The factory call is wrapped in a lambda that DashboardSwingSurface calls when mounting;
        // it is rebuilt only when the factory or server changes.
        val panel = remember(factory, server) { { factory(server) } }
        DashboardSwingSurface(mount = panel, background = background, modifier = modifier)
    }
}
