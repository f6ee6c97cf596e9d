/*
 * Draws a 30 dp clickable square holding a centered 24 dp close icon in the caller's tint, and
 * runs the supplied callback when the square is clicked.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The callback and tint are fixed at construction, and Content reads them on each composition.
 */
private class CanvasNoticeDismissButton(
    private val onDismiss: () -> Unit,
    private val iconTint: Color,
) {
    @Composable
        fun Content() {
        Box(
            modifier = Modifier.size(30.dp).clickable(onClick = onDismiss),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Dismiss canvas message",
                tint = iconTint,
                modifier = Modifier.size(24.dp),
            )
        }
    }
}
