/*
 * Renders a small row caption whose wording follows the state's showPlatformTables flag.
 */
package com.quameren.desktop.ui.screens.projectdata

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.quameren.desktop.ui.screens.builder.ProjectDataState

class MetadataToggleLabel(
    private val state: ProjectDataState?,
) {
    @Composable
    fun renderMetadataLabel(scope: RowScope) {
        // The caption names the opposite action: while platform tables are shown it offers to hide
        // them, and otherwise to show them.
        Text(
            text = if (state!!.showPlatformTables) "Hide Acme metadata" else "Show Acme metadata",
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
