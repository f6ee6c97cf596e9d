/*
 * Describes one canvas menu entry with a label, icon and click handler; the description and test
 * tag default to null, and the destructive and primary-tint flags default to false.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.ui.graphics.vector.ImageVector

internal data class CanvasMenuAction(
    val label: String,
    val icon: ImageVector,
    val onClick: () -> Unit,
    val description: String? = null,
    val destructive: Boolean = false,
    val primaryTint: Boolean = false,
    val testTag: String? = null,
)
