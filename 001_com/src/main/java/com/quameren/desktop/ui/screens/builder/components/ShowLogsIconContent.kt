/*
 * Draws the logs icon for one worker item. Its content description names the item's display key,
 * and its 15.dp size matches the folder icon.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Subject
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.quameren.desktop.domain.models.builder.WorkerItemRunState

@Composable
internal fun WorkerItemRunState.ShowLogsIconContent() {
    Icon(
        Icons.Default.Subject,
        contentDescription = "Show logs for item $displayKey",
        modifier = Modifier.size(15.dp),
    )
}
