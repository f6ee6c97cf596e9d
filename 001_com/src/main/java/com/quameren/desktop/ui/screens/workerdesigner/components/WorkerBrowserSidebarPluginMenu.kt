/*
 * Renders a plugin row's dropdown entries, Open Folder and Delete, split by a divider; the caller
 * owns the showMenu state and the two actions, and each click hides the menu through that shared
 * state.
 */
package com.quameren.desktop.ui.screens.workerdesigner.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Menu items of a sidebar plugin row; each item closes the menu before running its action.
internal class WorkerBrowserSidebarPluginMenu(
    private val onOpenFolder: () -> Unit,
    private val onDelete: () -> Unit,
    private val showMenu: MutableState<Boolean>,
) {
    /**
     * The calls inside resolve to Material3's DropdownMenuItem, because this member takes only
     * rowScope; apply returns rowScope itself.
     */
    @Composable
    fun DropdownMenuItem(
        rowScope: ColumnScope,
    ) = rowScope.apply {
        DropdownMenuItem(
            text = { Text("Open Folder") },
            onClick = {
                showMenu.value = false
                onOpenFolder()
            },
        )
        HorizontalDivider()
        // Delete is drawn in the theme's error color.
        DropdownMenuItem(
            text = { Text("Delete", color = MaterialTheme.colorScheme.error) },
            onClick = {
                showMenu.value = false
                onDelete()
            },
        )
    }
}
