/*
 * Renders the destination chooser for importing into an existing project and, once the state
 * carries a merge preview, the lists of renamed items and added dashboards and one append checkbox
 * per table. Only the dropdown's open flag is local; everything else is read from ImportUiState,
 * and choices go back through the view model's setSelectedPackage and toggleInSet, so the shown
 * selection changes only when a new state arrives. Controls are disabled while state.isBusy is
 * true.
 */
package com.quameren.desktop.ui.screens.projects.packages

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.quameren.desktop.domain.models.Project

// Part of the project import dialog: the destination picker and the
// summary of what the import adds, including the table rows that may be appended.
@Composable
private fun ExistingDestination(
    state: ImportUiState,
    projects: List<Project>,
    viewModel: NewProjectViewModel,
) {
    // Remembered across recompositions; set false both on dismiss and after a pick so the menu
    // closes either way.
    var open by remember { mutableStateOf(false) }

    Box {
        OutlinedButton(onClick = { open = true }, enabled = !state.isBusy) {
            // If destinationProjectId is null or matches no project in the list, the button falls
            // back to the prompt text.
            val project = projects.firstOrNull { it.id == state.destinationProjectId }
            Text(project?.name ?: "Choose a project")
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // One item per project in list order; an empty list opens an empty menu.
            projects.forEach { project ->
                DropdownMenuItem(
                    text = { Text(project.name) },
                    onClick = {
                        open = false
                        viewModel.setSelectedPackage(project.id)
                    },
                )
            }
        }
    }

    Text(
        "Everything is added; nothing in the project is replaced. Workflows and dashboards " +
            "that clash get a new name or id, files that already exist are copied under imports/, " +
            "and the document is appended after a checkpoint.",
        style = MaterialTheme.typography.bodySmall,
    )

    // Until the merge preview is ready only a progress bar is shown.
    val preview = state.mergePreview ?: return run { LinearProgressIndicator(Modifier.fillMaxWidth()) }

    if (preview.renamed.isNotEmpty()) {
        Text(
            "Renamed with (2): ${preview.renamed.joinToString()}",
            style = MaterialTheme.typography.bodySmall,
        )
    }
    if (preview.addedDashboards.isNotEmpty()) {
        Text(
            "Added as new dashboards: ${preview.addedDashboards.joinToString()}",
            style = MaterialTheme.typography.bodySmall,
        )
    }

    if (preview.tables.isNotEmpty()) {
        Text("Project DB rows", style = MaterialTheme.typography.titleSmall)
        preview.tables.forEach { item ->
            val checked = item.id in state.appendTables
            Row(
                Modifier.testTag("project_import_append_${item.id}"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only tables with append true can be toggled; others still show whether they are
                // in appendTables.
                Checkbox(
                    checked = checked,
                    onCheckedChange = { viewModel.toggleInSet(item.id, it) },
                    enabled = !state.isBusy && item.append,
                )
                // Branches are tried in order, so with append false, no skipReason,
                // claimedElsewhere true and claimedHere true, the row falls through to the
                // first-run text.
                val detail = when {
                    item.append -> "append rows; rows whose key already exists stay as they are"
                    item.skipReason != null -> "skipped, ${item.skipReason}"
                    item.tableClaimedElsewhere && !item.tableClaimedHere ->
                        "skipped, the project's table belongs to another worker"
                    else -> "skipped, its worker creates the table on its first run"
                }
                Text(
                    "${item.id} (${"%,d".format(item.rowCount)} rows): $detail",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
