/*
 * Holds one run summary with its callbacks and gives a lazy list item lambda that draws the
 * summary's result section, followed by a horizontal divider.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

internal class FolderItemContent(
    private val folder: RunSummary,
    private val onClick: (String) -> Unit,
    private val onLongClick: (String) -> Unit,
    private val onToggle: (String, Boolean) -> Unit
) {
    /**
     * The lambda is built once per instance and passes the callbacks through unchanged.
     */
    val content: @Composable LazyItemScope.() -> Unit = {
        RunResultSection(
            folder,
            onClick,
            onLongClick,
            onToggle
        )
        HorizontalDivider()
    }
}
