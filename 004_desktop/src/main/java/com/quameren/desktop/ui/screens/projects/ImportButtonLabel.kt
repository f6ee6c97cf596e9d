package com.quameren.desktop.ui.screens.projects

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quameren.desktop.automation2.AutomationPlanImportPreview

internal class ImportButtonLabel(
    private val importResult: MutableState<AutomationPlanImportPreview?>,
) {
    @Composable
    internal fun Content(scope: RowScope) {
        // Shows "Continue existing plan" only when alreadyImported is exactly true. A null
        // preview counts as a fresh import.
        Text(if (readImportResult(importResult)?.alreadyImported == true) "Continue existing plan" else "Import requirements")
    }
}
