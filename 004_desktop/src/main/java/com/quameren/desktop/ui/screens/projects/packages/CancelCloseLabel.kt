/*
 * Labels the dismiss button from the import state: "Close" once a result or partial project
 * exists, otherwise "Cancel".
 */
package com.quameren.desktop.ui.screens.projects.packages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
private fun RowScope.CancelCloseLabel(state: State<ImportUiState>) =
    (if (state.value.result != null || state.value.partialProject != null) "Close" else "Cancel").let { label -> Text(label) }
