package com.quameren.desktop.ui.screens.projects.packages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.projectpackage.ImportItem
import com.quameren.desktop.domain.projectpackage.ProjectPackageImportChecklist
import java.io.File
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

@Composable
fun ChecklistView(
    checklist: ProjectPackageImportChecklist,
    onToggle: ((key: String, inSet: Boolean) -> Unit)? = null,
) {
    val rows = checklist.rows()
    Column(
        Modifier.testTag("project_import_checklist"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (rows.isEmpty()) {
            Text("Nothing left to set up. Connect your AI when you want to change something.")
        } else {
            Text("Before the first real run:", fontWeight = FontWeight.SemiBold)
        }
        // groupBy keeps first-seen order, so areas appear in the order of their first row and rows
        // keep their order within each area.
        for ((area, areaRows) in rows.groupBy { it.group() }) {
            Text(area, Modifier.padding(top = 4.dp), style = MaterialTheme.typography.titleSmall)
            for (row in areaRows) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (onToggle != null) {
                        // The box shows the row's own state, so a click changes it only after
                        // onToggle updates the checklist.
                        val included = row.checked()
                        // Keyed on the handler and the row so each Checkbox keeps the same
                        // callback across recompositions and gets a new one only when either
                        // changes.
                        val onChange = remember(onToggle, row) { { on: Boolean -> onToggle(row.key(), on) } }
                        Checkbox(checked = included, onCheckedChange = onChange)
                    } else {
                        // Without a toggle handler, indent the label in place of the checkbox.
                        Spacer(Modifier.padding(start = 8.dp))
                    }
                    Text(row.label(), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

internal fun pickProjectPackageFile(): File? {
    val chooser = JFileChooser().apply {
        dialogTitle = "Import project"
        fileSelectionMode = JFileChooser.FILES_ONLY
        fileFilter = FileNameExtensionFilter("Ipek project package (.ipekproj)", "ipekproj")
        isAcceptAllFileFilterUsed = false
    }
    // Cancel, close or error all yield null; a null parent centres the dialog on screen.
    return if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
}

/**
 * Duplicate project names collapse into one entry.
 */
private fun List<Project>.toProjectNameSet(): Set<String> = map(Project::name).toSet()

// Runs the action only while the dialog is not busy.
private fun runIfNotBusy(
    action: () -> Unit,
    state: State<ImportUiState>,
) {
    // A call made while busyStage is set is dropped, not queued.
    if (state.value.busyStage == null) action()
}

private fun enableFlag(state: MutableState<Boolean>) {
    state.value = true
}

private fun closeDropdown(state: MutableState<Boolean>) {
    state.value = false
}

private fun NewProjectViewModel.notifyRowToggled(item: ImportItem, inSet: Boolean) {
    toggleInSet(item.key(), inSet)
}
