/*
 * Provides a Compose dialog that packs a project into one .ipekproj file, a settings panel whose
 * button opens it, and the Swing save dialog that picks the target path. The dialog draws
 * everything from the state flow of an ExportHandler kept for each project id. It starts one load
 * for each id, shows the inventory, the include checkboxes and any blockers, and sends edits back
 * through the handler's setters. Export asks chooseOutputFile for a path and passes any non-null
 * file to handler.export. Once the state holds a result, a receipt replaces the form; while the
 * state is busy, dismissal is refused and most inputs are disabled.
 */
package com.quameren.desktop.ui.screens.projectimport

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.projectpackage.ProjectExporter
import com.quameren.desktop.platform.FeatureFlags
import com.quameren.desktop.platform.FileRevealer
import java.io.File
import javax.swing.JFileChooser
import javax.swing.JOptionPane
import javax.swing.filechooser.FileNameExtensionFilter
import kotlinx.coroutines.CoroutineScope
import org.koin.compose.koinInject

/**
 * Shows the export dialog for one project. The exporter, the coroutine scope and the file picker
 * are parameters with defaults, so a caller can supply its own, for example a chooser that returns
 * a fixed File instead of opening Swing.
 */
@Composable
fun ExportProjectDialog(
    projectId: String,
    projectName: String,
    onDismiss: () -> Unit,
    exporter: ProjectExporter = koinInject(),
    scope: CoroutineScope = rememberCoroutineScope(),
    chooseOutputFile: (String) -> File? = ::chooseExportFile,
) {
    // Keying remember and LaunchedEffect on projectId gives a new project id a fresh handler and a
    // fresh load. Recompositions with the same id reuse the handler and do not load again.
    val handler = remember(projectId) { ExportHandler(exporter, scope) }
    LaunchedEffect(projectId) { handler.load(projectId) }
    val state by handler.state.collectAsState()
    val summary = state.inventory
    val selection = state.selection

    // Clicking outside the dialog or pressing escape does nothing while the handler is busy, so an
    // export in progress cannot be left without a visible outcome.
    AlertDialog(
        onDismissRequest = { if (!state.isBusy) onDismiss() },
        modifier = Modifier.testTag("project_export_dialog"),
        title = {
            Text(if (state.result == null) "Export $projectName" else "Project exported")
        },
        text = {
            Column(
                modifier = Modifier.widthIn(min = 480.dp, max = 680.dp).heightIn(max = 560.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // A non-null result switches the whole dialog to receipt mode. The title changes,
                // the form is hidden, the confirm button becomes Close and the Cancel button
                // disappears.
                val written = state.result
                if (written != null) {
                    Column(
                        modifier = Modifier.testTag("project_export_receipt"),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        SelectionContainer { Text(written.file.absolutePath) }
                        Text(ExportFormatter.bytes(written.bytes))
                        Text(
                            "Send this file to your colleague. They can double-click it or choose " +
                                "Projects → Import project. They enter their own API credentials; " +
                                "schedules arrive switched off.",
                        )
                        Text(
                            "If they take over the recurring work, switch your own schedules off " +
                                "before they enable theirs.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        TextButton(onClick = { FileRevealer.reveal(written.file.absolutePath) }) { Text("Show in folder") }
                    }
                } else if (summary != null) {
                    // The form appears only after the inventory has loaded. Until then the body
                    // holds only the busy line and any error.
                    Text(
                        "A working copy for another computer. Workflows, worker plugins and their " +
                            "builds, dashboards, the Project document and schedules are included.",
                    )
                    Text(
                        "Prompts and other non-secret parameters are kept. API credentials are " +
                            "removed from worker parameters and dashboard settings.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Edits go straight to handler.setDisplayName. The field shows
                    // selection.displayName from the handler state, so what the field displays is
                    // whatever the handler keeps.
                    OutlinedTextField(
                        value = selection.displayName,
                        onValueChange = handler::setDisplayName,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !state.isBusy,
                        label = { Text("Project name in package") },
                        singleLine = true,
                    )
                    Text("Include", style = MaterialTheme.typography.titleSmall)
                    ContentRow(
                        "files",
                        "Input files (including files bound outside the project)",
                        checked = selection.includeInputFiles,
                        enabled = !state.isBusy,
                        onChange = handler::setIncludeInputFiles,
                    )
                    // The Project DB checkbox is disabled when the inventory reports zero data
                    // bytes, so there is nothing to opt into. The byte count is shown either way,
                    // for example "Project DB · " followed by the formatted zero.
                    ContentRow(
                        "data",
                        "Project DB · ${ExportFormatter.bytes(summary.dataBytes)}",
                        checked = selection.includeData,
                        enabled = !state.isBusy && summary.dataBytes > 0,
                        onChange = handler::setIncludeData,
                    )
                    ContentRow(
                        "history",
                        "Run history · ${ExportFormatter.count(summary.historyRuns, "run")} " +
                            "· ${ExportFormatter.bytes(summary.historyBytes)}",
                        checked = selection.includeRunHistory,
                        enabled = !state.isBusy,
                        onChange = handler::setIncludeRunHistory,
                    )
                    Text(
                        "Input files, run outputs, logs, database rows and source code are " +
                            "included without scanning their contents for credentials.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Column(
                        modifier = Modifier.testTag("project_export_summary"),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Text(
                            "${ExportFormatter.count(summary.workflows.size, "workflow")} · " +
                                "${ExportFormatter.count(summary.workers.size, "worker plugin")} · " +
                                ExportFormatter.count(summary.dashboards.size, "dashboard"),
                        )
                        // Blockers and notes come from state.summary, not from the inventory.
                        // While summary is null, neither list is drawn; blockers use the error
                        // colour.
                        state.summary?.blockers?.forEach {
                            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                        }
                        state.summary?.notes?.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
                    }
                }
                if (state.isBusy) {
                    // A null busyStage falls back to the generic reading message, so the progress
                    // bar always has a caption.
                    Text(state.busyStage ?: "Reading the project…")
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            if (state.result != null) {
                TextButton(onClick = onDismiss) { Text("Close") }
            } else {
                TextButton(
                    onClick = {
                        val target = chooseOutputFile(
                            selection.displayName.ifBlank { projectName } + ".ipekproj",
                        )
                        if (target != null) handler.export(target)
                    },
                    enabled = state.isNothingToReview,
                    modifier = Modifier.testTag("project_export_button"),
                ) { Text("Export") }
            }
        },
        dismissButton = {
            if (state.result == null) {
                // Cancel stays usable while the project is still loading, but not during a busy
                // state that is not loading. The loading state is the only busy state the user can
                // leave.
                TextButton(onClick = onDismiss, enabled = !state.isBusy || state.loading) {
                    Text("Cancel")
                }
            }
        },
    )
}

/**
 * Settings section that shows the open project's name and a button that calls onExport. With no
 * project it shows a prompt instead of a name.
 */
@Composable
fun ProjectHandoverSettings(project: Project?, onExport: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(project?.name ?: "Open a project to export it.", style = MaterialTheme.typography.titleMedium)
        Text("Export workflows, worker plugins, dashboards, the Project document and schedules. Choose whether to include input files, the Project DB and run history. API credentials are removed from parameters.")
        // Enabled only when a project is open and FeatureFlags.isAnalyticsEnabled is true.
        Button(onClick = onExport, modifier = Modifier.testTag("project-settings-export"), enabled = project != null && FeatureFlags.isAnalyticsEnabled) {
            Text("Export project")
        }
    }
}

/**
 * One checkbox row in the Include list. The tag becomes the test tag, so "files" gives
 * "project_export_content_files". With indent set to true, the row starts 32dp in.
 */
@Composable
private fun ContentRow(
    tag: String,
    text: String,
    checked: Boolean,
    enabled: Boolean,
    onChange: (Boolean) -> Unit,
    indent: Boolean = false,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth()
            .padding(start = if (indent) 32.dp else 0.dp)
            .testTag("project_export_content_$tag"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = checked, onCheckedChange = onChange, enabled = enabled)
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Opens a Swing save dialog and returns the chosen package file, or null if the user cancels or
 * declines to replace an existing file. The name filter applies only to the suggestion; the result
 * always ends in .ipekproj.
 */
fun chooseExportFile(suggestedName: String): File? {
    val chooser = JFileChooser().apply {
        dialogTitle = "Export project"
        fileSelectionMode = JFileChooser.FILES_ONLY
        fileFilter = FileNameExtensionFilter("Ipek project package (.ipekproj)", "ipekproj")
        isAcceptAllFileFilterUsed = false
        // Characters that are not allowed in file names become underscores
        selectedFile = File(suggestedName.replace(Regex("[\\\\/:*?\"<>|]"), "_"))
    }
    // Any result other than APPROVE_OPTION, including closing the dialog, ends the choice with
    // null.
    if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) return null
    val selected = chooser.selectedFile
    // The extension check ignores case, so "report.IPEKPROJ" is kept as typed. "report" becomes
    // "report.ipekproj" in the same folder, and "report.zip" becomes "report.zip.ipekproj".
    val target = if (selected.extension.equals("ipekproj", true)) {
        selected
    } else {
        File(selected.parentFile, selected.name + ".ipekproj")
    }
    // Overwriting is confirmed against the final name, after the extension has been added, so an
    // existing "report.ipekproj" is caught even when the user typed "report".
    if (target.exists()) {
        val replace = JOptionPane.showConfirmDialog(
            null,
            "Replace ${target.name}?",
            "Replace project package",
            JOptionPane.YES_NO_OPTION,
        )
        // The Yes answer has the same value as OK_OPTION. Answering No or closing the prompt
        // returns null and writes nothing.
        if (replace != JOptionPane.OK_OPTION) return null
    }
    return target
}
