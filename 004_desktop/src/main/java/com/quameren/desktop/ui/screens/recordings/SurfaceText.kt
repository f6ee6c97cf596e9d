/*
 * Renders text as markdown in the theme's onSurface color, which is read from MaterialTheme at
 * composition so it follows theme changes.
 */
package com.quameren.desktop.ui.screens.recordings

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.quameren.desktop.ui.navigation.IpekMarkdown

internal class SurfaceText(private val text: String) {
    @Composable
    fun drawSurfaceText() {
        IpekMarkdown(text, MaterialTheme.colorScheme.onSurface)
    }
}
