/*
 * Renders the document's details as markdown in the theme's onSurface color, and is used in
 * ProjectDetailsToggle's expanded section.
 */
package com.quameren.desktop.ui.screens.recordings

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.quameren.desktop.plan.ProjectDocument
import com.quameren.desktop.ui.navigation.IpekMarkdown

internal class DetailsBody(private val question: ProjectDocument) {
    @Composable
    fun drawDetailsBody() {
        IpekMarkdown(question.details, MaterialTheme.colorScheme.onSurface)
    }
}
