/*
 * Draws one lazy-list entry for a table; a click passes that table's name to onSelect.
 */
package com.quameren.desktop.ui.screens.projectdata

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.quameren.desktop.datastore.DatastoreTableInfo
import com.quameren.desktop.ui.screens.builder.ProjectDataState

internal class TableItemContent(
    private val items: List<DatastoreTableInfo>,
    private val state: ProjectDataState,
    private val onSelect: (String) -> Unit,
) {
    @Composable
    fun renderItem(scope: LazyItemScope, index: Int) {
        val table = items[index]
        // Selection is compared by name, so it follows the table itself rather than its position
        // in items.
        val selected = table.name == state.selectedTable
        TableListItem(table, selected) { onSelect(table.name) }
    }
}
