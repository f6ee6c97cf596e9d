/*
 * Gives an indexed lazy list item lambda that draws one file tree row per index, marking a row as
 * selected when its node path is in the selected set.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Every row receives the same activeId and callbacks.
 */
class SelectableItemContent(
    private val items: List<VisibleFileTreeNode>,
    private val selected: Set<String>,
    private val onClick: (String) -> Unit,
    private val onLongClick: (String) -> Unit,
    private val onSelect: (String) -> Unit,
    private val onToggle: (String, Boolean) -> Unit,
    private val activeId: String
) {
    /**
     * The index must be below the size of items, or the list access throws.
     */
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val item = items[index]
        FileTreeRow(
            item.node,
            item.depth,
            selected.contains(item.node.path),
            onClick,
            onLongClick,
            onSelect,
            onToggle,
            activeId
        )
    }
}
