/*
 * Draws one vector icon at a fixed 21 dp with a given tint, centred in a Box; the private class
 * holds the icon, its description and the tint, and content() reads them on each composition.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

private class CanvasIconTileContent(
    private val imageVector: ImageVector,
    private val contentDescription: String,
    private val tint: Color,
) {
    @Composable
    fun content() {
        // Centring only matters when incoming minimum constraints make the Box larger than the 21
        // dp icon.
        Box(contentAlignment = Alignment.Center) {
            Icon(
                imageVector = imageVector,
                contentDescription = contentDescription,
                modifier = Modifier.size(21.dp),
                tint = tint,
            )
        }
    }
}
