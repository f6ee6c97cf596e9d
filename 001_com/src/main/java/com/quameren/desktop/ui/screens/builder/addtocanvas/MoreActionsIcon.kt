/*
 * Renders the Material vertical three-dot icon as a composable that callers place inside their own
 * layouts.
 */
package com.quameren.desktop.ui.screens.builder.addtocanvas

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object MoreActionsIcon {
    @Composable
    fun renderIcon() {
        // Screen readers announce this fixed English label, and the tint comes from the
        // surrounding LocalContentColor.
        Icon(Icons.Default.MoreVert, contentDescription = "More actions")
    }
}
