/*
 * Composable label for the import screen's file button, whose wording switches once the import
 * state holds a project file.
 */
package com.quameren.desktop.ui.screens.projectimport

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

class ChooseFileLabel(private val state: State<ImportUiState>) {

    @Composable
    fun render(scope: RowScope) {
        // Reading state.value here makes the label recompose when the file selection changes.
        val hasFile = state.value.projectFile != null
        Text(if (hasFile) "Choose another file" else "Choose project file (.nimbusproj)")
    }
}
