/*
 * Draws one plugin entry inside composition from the metadata and selection flag given at
 * construction. The more-actions button sets the shared showMenu state true, the dropdown reads it
 * as its expanded flag, and dismissing sets it false; the menu content also receives it with the
 * folder and delete callbacks.
 */
package com.quameren.desktop.ui.screens.workerdesigner.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.quameren.desktop.domain.workerplugin.WorkerPluginMetadata
import com.quameren.desktop.ui.components.ActionButton
import com.quameren.desktop.ui.screens.workerdesigner.PluginStatus

// Row of a plugin list entry: status, name and date, and an actions menu.
internal class PluginListItemContent(
    private val plugin: WorkerPluginMetadata,
    private val isSelected: Boolean,
    private val showMenu: MutableState<Boolean>,
    private val onOpenFolder: () -> Unit,
    private val onDelete: () -> Unit,
) {
	@Composable
	fun invoke() {
		Row(
			modifier = Modifier
				.fillMaxWidth()
				.padding(
					horizontal = 8.dp,
					vertical = 8.dp,
				),
			horizontalArrangement = Arrangement.spacedBy(8.dp),
			verticalAlignment = Alignment.CenterVertically,
		) {
			// Status is fixed at HAS_CODE for every plugin; no metadata field chooses it.
			PluginStatusIndicator(
				status = PluginStatus.HAS_CODE,
			)
			// Weight 1 gives the text column all width the indicator and button leave, so the
			// button sits at the row's end.
			Column(
				modifier = Modifier.weight(1.0f),
				verticalArrangement = Arrangement.Top,
				horizontalAlignment = Alignment.Start,
			) {
				// Selected plugins show the name in primary color, others in onSurface; long names
				// end in an ellipsis on one line.
				Text(
					text = plugin.displayName,
					color = if (isSelected) {
						MaterialTheme.colorScheme.primary
					} else {
						MaterialTheme.colorScheme.onSurface
					},
					overflow = TextOverflow.Ellipsis,
					maxLines = 1,
					style = MaterialTheme.typography.bodyMedium,
				)
				// formatDate turns the last-modified value into text; unlike the name, no line
				// limit applies.
				Text(
					text = formatDate(plugin.lastModified),
					color = MaterialTheme.colorScheme.onSurfaceVariant,
					style = MaterialTheme.typography.labelSmall,
				)
			}
			Box(contentAlignment = Alignment.TopStart) {
				ActionButton(
					onClick = { showMenu.value = true },
					contentDescription = "Worker source actions",
					content = {
						Icon(Icons.Default.MoreVert, contentDescription = null)
					},
				)
				// Placed in the same Box as the button so it opens anchored there.
				DropdownMenu(
					expanded = showMenu.value,
					onDismissRequest = { showMenu.value = false },
					content = pluginMenuContent(
						onOpenFolder = onOpenFolder,
						onDelete = onDelete,
						showMenu = showMenu,
					),
				)
			}
		}
	}
}
