/*
 * Shows the given plan as markdown: ImportResultFormatter.format builds the text and IpekMarkdown
 * draws it in the theme's onSurface colour, with no state of its own.
 */
package com.quameren.desktop.ui.screens.projects

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.quameren.desktop.automation2.AutomationPlan
import com.quameren.desktop.automation2.ImportResultFormatter
import com.quameren.desktop.ui.navigation.IpekMarkdown

internal class StatusTextContent(
    private val plan: AutomationPlan,
) {
    @Composable
    internal fun Content() {
        IpekMarkdown(
            content = ImportResultFormatter.format(plan),
            textColor = MaterialTheme.colorScheme.onSurface,
        )
    }
}
