/*
 * Draws one lazy-list entry for a table, marking it selected when its name equals the state's
 * selected table.
 */
package com.quameren.desktop.ui.screens.projectdata

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.quameren.desktop.datastore.DatastoreTableInfo
import com.quameren.desktop.ui.screens.builder.ProjectDataState

private class ColumnItemContent(
    private val items: List<DatastoreTableInfo>,
    private val state: ProjectDataState,
    private val onSelect: (String) -> Unit,
) {
    @Composable
    fun renderItem(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val table = items[index]
        val selected = table.name == state.selectedTable
        TableListItem(table, selected) { onSelect(table.name) }
    }
}
