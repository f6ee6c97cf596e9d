/*
 * Draws the three export preset buttons inside a single-choice segmented row. Each button is
 * selected when the current selection's preset equals its kind, sends its kind to the view model's
 * applyKind on click, and is disabled while the export UI state reports busy.
 */
package com.quameren.desktop.ui.screens.projects.packages

import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.quameren.desktop.domain.projectpackage.ExportKind
import com.quameren.desktop.domain.projectpackage.ExportSelection

private class PresetSegmentedRow(
    private val selection: ExportSelection,
    private val viewModel: ProjectViewModel,
    private val uiState: State<ExportUiState>,
) {

    @Composable
    fun SingleChoiceSegmentedButtonRowScope.renderPresets() {
        // List order sets each button's position, and itemShape(index, 3) hard-codes the count, so
        // adding a preset means changing that number too; the tags let UI tests find each button.
        listOf(
            ExportKind.TEMPLATE to "project_export_preset_template",
            ExportKind.HANDOVER to "project_export_preset_handover",
            ExportKind.CUSTOM to "project_export_preset_custom",
        ).forEachIndexed { index, (kind, tag) ->
            SegmentedButton(
                selected = selection.preset == kind,
                onClick = { viewModel.applyKind(kind) },
                shape = SegmentedButtonDefaults.itemShape(index, 3),
                modifier = Modifier.testTag(tag),
                enabled = !uiState.value.isBusy,
                label = {
                    Text(
                        kind.name.lowercase().replaceFirstChar { it.uppercase() },
                    )
                },
            )
        }
    }
}
