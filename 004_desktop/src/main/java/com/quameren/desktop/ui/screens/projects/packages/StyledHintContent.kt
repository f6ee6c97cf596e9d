/*
 * Renders hint text as markdown through IpekMarkdown rather than plain Text.
 */
package com.quameren.desktop.ui.screens.projects.packages

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.quameren.desktop.ui.navigation.IpekMarkdown

@Composable
private fun StyledHintContent(text: String) {
    // The theme's onSurface colour keeps the hint readable on surface backgrounds.
    IpekMarkdown(text, MaterialTheme.colorScheme.onSurface)
}
