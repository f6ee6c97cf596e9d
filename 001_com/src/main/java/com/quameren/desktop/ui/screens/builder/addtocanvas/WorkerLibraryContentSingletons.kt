/*
 * Supplies fixed Compose content for the worker library screen: field labels, dialog and button
 * texts, a search icon and placeholder, an import row and an empty-selection message. Each value
 * is a composable lambda stored in a val of a singleton object, so every read returns the same
 * lambda instance. Values with a RowScope receiver can only be invoked inside a row scope, such as
 * a row-scoped content slot. None of them takes parameters, so their output depends only on the
 * current MaterialTheme.
 */
package com.quameren.desktop.ui.screens.builder.addtocanvas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object WorkerLibraryContentSingletons {
    val newWorkerNameLabel: @Composable () -> Unit = { Text("New worker name") }
    val newWorkerIdLabel: @Composable () -> Unit = { Text("New worker id") }

    val duplicateWorkerLabel: @Composable () -> Unit = { Text("Duplicate worker") }
    val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }
    val duplicateButtonLabel: @Composable RowScope.() -> Unit = { Text("Duplicate") }

    /**
     * Fills all the space it is given and insets it by 24dp, then centres a column that puts 8dp
     * between the 32dp icon and the hint text. Both use onSurfaceVariant.
     */
    val emptySelectionPlaceholder: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The icon has no content description, so accessibility services announce only the
                // text below it.
                Icon(
                    Icons.Default.TouchApp,
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    "Select a worker to see its details, ports and code.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }

    val searchIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Search,
            contentDescription = null,
        )
    }
    val searchWorkersPlaceholder: @Composable () -> Unit = { Text("Search workers…") }

    // Row content: upload icon, a small gap and the "Import" text.
    val importIcon: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.FileUpload,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.size(6.dp))
        Text("Import")
    }

    val browseFlowControlsLabel: @Composable RowScope.() -> Unit = { Text("Browse Flow controls") }

    val removeButtonLabel: @Composable RowScope.() -> Unit = { Text("Remove") }

    val removeWorkerPrompt: @Composable () -> Unit = { Text("Remove worker?") }
    /**
     * Renders the same text as cancelButtonLabel, but it is a separate lambda instance.
     */
    val cancelRowLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }
}
