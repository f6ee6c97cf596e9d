/*
 * Renders a builder tab's header as a centered row: the workflow tab shows the given title, and
 * every other tab shows its own label.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class WorkflowTabsContent(
    private val tab: BuilderTab,
    private val status: RunStatus?,
    private val title: String
) {
    @Composable
    fun Content() {
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only the execution-logs tab calls the status indicator; the 6 dp gap is added just
            // when status is non-null, so a null status leaves no leading space.
            if (tab == BuilderTab.EXECUTION_LOGS) {
                runStatusIndicator(status)
                if (status != null) Spacer(Modifier.width(6.dp))
            }
            Text(if (tab == BuilderTab.WORKFLOW) title else tab.label)
        }
    }
}
