/*
 * Builds one row of a lazy sidebar list: it takes the plugin at the index, marks it selected when
 * its id matches selectedPluginId, and passes PluginListItem callbacks for selecting it,
 * requesting its deletion and opening its folder.
 */
package com.quameren.desktop.ui.screens.workerdesigner.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.quameren.desktop.domain.workerplugin.WorkerPluginMetadata

/** Renders the plugin at a given index of the sidebar list. */
class WorkerBrowserSidebarItemContent(
    internal val items: List<WorkerPluginMetadata>,
    internal val selectedPluginId: String?,
    internal val onPluginSelected: (String) -> Unit,
    internal val onOpenPluginFolder: (WorkerPluginMetadata) -> Unit,
    internal val pluginIdPendingDelete: MutableState<String?>,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must be within items, or this throws IndexOutOfBoundsException.
        val workerPlugin = items[index]
        PluginListItem(
            workerPlugin = workerPlugin,
            isSelected = workerPlugin.workerPluginId == selectedPluginId,
            onClick = remember(onPluginSelected, workerPlugin) {
                // The same lambda is reused across recompositions until the callback or the plugin
                // changes.
                return@remember { onPluginSelected(workerPlugin.workerPluginId) }
            },
            onRequestDelete = remember(workerPlugin) {
                // This only stores the id in the shared pending-delete state and removes nothing
                // from items.
                return@remember { pluginIdPendingDelete.value = workerPlugin.workerPluginId }
            },
            onOpenFolder = remember(onOpenPluginFolder, workerPlugin) {
                return@remember { onOpenPluginFolder(workerPlugin) }
            },
        )
    }
}
