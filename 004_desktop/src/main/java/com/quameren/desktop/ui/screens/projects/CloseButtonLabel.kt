/*
 * Button label that reads "Cancel" while readSelectedProject still yields null and switches to
 * "Close" once a selected project result is stored.
 */
package com.quameren.desktop.ui.screens.projects

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quameren.desktop.automation2.AutomationPlanImportResult

internal class CloseButtonLabel(
    private val selectedProject: MutableState<AutomationPlanImportResult?>,
) {
    @Composable
    internal fun Content(scope: RowScope) {
        Text(if (readSelectedProject(selectedProject) == null) "Cancel" else "Close")
    }
}
