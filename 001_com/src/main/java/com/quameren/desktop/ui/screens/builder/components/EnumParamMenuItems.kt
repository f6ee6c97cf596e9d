/*
 * Renders one dropdown item per string; a click passes that string to onSelect and then closes the
 * menu by clearing the shared expanded flag.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class EnumParamMenuItems(
    private val items: List<String>,
    private val onSelect: (String) -> Unit,
    private val expanded: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.render() {
        // Each click lambda is remembered with onSelect and the item as keys, so it is rebuilt
        // only when either changes.
        items.forEach { item ->
            DropdownMenuItem(
                text = { Text(item) },
                onClick = remember(onSelect, item) {
                    {
                        onSelect(item)
                        // Closing runs after the selection callback.
                        expanded.value = false
                    }
                },
            )
        }
    }
}
