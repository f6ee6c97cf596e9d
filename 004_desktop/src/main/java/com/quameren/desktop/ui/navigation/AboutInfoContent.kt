/*
 * Shows the app name and release details as a column of three text lines spaced 6 dp apart,
 * reading the version and channel from ReleaseConfig.
 */
package com.quameren.desktop.ui.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.quameren.desktop.core.ReleaseConfig

/** App name and version info column */
object AboutInfoContent {
    @Composable
    fun Content() {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Ipek", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleSmall)
            Text("Version ${ReleaseConfig.version}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            // Joins version and channel into one compact footer line, styled smaller than the
            // plain version line above it.
            Text(
                "Ipek v${ReleaseConfig.version} · ${ReleaseConfig.channel}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
