/*
 * Shows an error message in a padded row with a dismiss button. Clicking the button calls the view
 * model's clearError. The banner never hides itself, so it goes away only once the caller stops
 * passing that error in.
 */
package com.quameren.desktop.ui.screens.workerdesigner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quameren.desktop.ui.navigation.TooltipComponents

/**
 * Error banner for inline UI display
 */
@Composable
fun WorkerDesignerErrorBanner(error: String, viewModel: WorkerDesignerViewModel) {
    // Top alignment keeps the button level with the first line when a long message wraps.
    Row(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // weight(1f) gives the message all the width the button leaves, so long text wraps instead
        // of pushing the button out of the row.
        Text(
            text = error,
            color = MaterialTheme.colorScheme.onErrorContainer,
            modifier = Modifier.weight(1f)
        )
        TooltipComponents.tooltipTextButton(
            onClick = { viewModel.clearError() },
            tooltip = "Dismiss error"
        ) {
            // The label uses the same onErrorContainer colour as the message. The row sets no
            // background, so the caller must place it on a matching container.
            Text("Dismiss", color = MaterialTheme.colorScheme.onErrorContainer)
        }
    }
}
