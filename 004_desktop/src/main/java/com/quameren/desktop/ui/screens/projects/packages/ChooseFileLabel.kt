/*
 * Labels the file picker from the import state: the .ipekproj prompt while no file is chosen, then
 * "Choose another file".
 */
package com.quameren.desktop.ui.screens.projects.packages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
private fun RowScope.ChooseFileLabel(state: State<ImportUiState>) =
    (if (state.value.file == null) "Choose project file (.ipekproj)" else "Choose another file").let { label -> Text(label) }
