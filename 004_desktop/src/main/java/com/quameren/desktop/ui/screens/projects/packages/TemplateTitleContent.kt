package com.quameren.desktop.ui.screens.projects.packages

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.quameren.desktop.ui.navigation.IpekMarkdown

/**
 * The title line of a template in the project template picker, in the surface's text colour.
 */
private class TemplateTitleContent(private val title: String) {
    @Composable
    fun Content() {
        // The title is rendered as Markdown, so markup characters in it are formatted rather than
        // shown literally.
        IpekMarkdown(source = title, textColor = MaterialTheme.colorScheme.onSurface)
    }
}
