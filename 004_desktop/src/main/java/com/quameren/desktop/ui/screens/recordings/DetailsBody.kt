package com.quameren.desktop.ui.screens.recordings

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.quameren.desktop.plan.OpenQuestion
import com.quameren.desktop.ui.navigation.IpekMarkdown

/**
 * Renders the question's details as markdown in onSurface.
 */
internal class DetailsBody(private val question: OpenQuestion) {
    @Composable
    fun drawDetailsBody() {
        IpekMarkdown(question.details(), MaterialTheme.colorScheme.onSurface)
    }
}
