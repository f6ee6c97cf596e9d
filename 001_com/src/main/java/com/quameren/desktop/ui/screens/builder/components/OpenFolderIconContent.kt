/*
 * Draws the small folder icon for one worker item. Its content description includes the item's
 * display key, so each row's icon reads differently to screen readers.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.quameren.desktop.domain.models.builder.WorkerItemRunState

@Composable
internal fun WorkerItemRunState.OpenFolderIconContent() {
    // The 15.dp size matches the icon in ShowLogsIconContent, so the two row icons line up.
    Icon(
        Icons.Default.FolderOpen,
        contentDescription = "Open output folder for item $displayKey",
        modifier = Modifier.size(15.dp),
    )
}
