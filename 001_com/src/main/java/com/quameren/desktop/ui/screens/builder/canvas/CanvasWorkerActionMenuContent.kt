/*
 * Shows worker actions in a menu column and passes onToggle(false) as the dismiss callback, so
 * dismissal reports the menu as closed.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.CanvasWorkerActionMenuContent(
    items: List<CanvasMenuAction>,
    onToggle: (Boolean) -> Unit
) {
    CanvasMenuActionList(items = items, onDismiss = { onToggle(false) })
}
