/*
 * Shows a dialog that previews a project package file and then imports it, either as a new project
 * or into an existing one, plus a checklist view, a Swing picker for package files and a few small
 * private helpers. The dialog builds one view model per composition, passes it the optional
 * starting file and destination through effects, and redraws from the model's collected state. The
 * body shows one of three branches: a finished result, a project that was partly filled before the
 * import stopped, or the picker with preview and destination form. The Import button starts the
 * import through the model, and once a project exists the confirm slot offers to open it through
 * the caller's callback.
 */
package com.quameren.desktop.ui.screens.projects.packages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quameren.desktop.data.marketplace.projects.ProjectPackageReader
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.projectpackage.ImportSource
import com.quameren.desktop.domain.projectpackage.ProjectPackageImporter
import com.quameren.desktop.ui.navigation.IpekMarkdown
import java.io.File
import javax.swing.JFileChooser
import kotlinx.coroutines.CoroutineScope
import org.koin.compose.koinInject
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.quameren.desktop.domain.projectpackage.ImportItem
import com.quameren.desktop.domain.projectpackage.ProjectPackageImportChecklist
import javax.swing.filechooser.FileNameExtensionFilter

/**
 * Dialog that previews a project package file and imports it either as a new
 * project or into one of the existing projects.
 */
@Composable
fun showImportProjectDialog(
    existingProjects: List<Project>,
    onDismiss: () -> Unit,
    onOpenProject: (Project) -> Unit,
    initialFile: File? = null,
    initialProjectId: String? = null,
    operationScope: CoroutineScope = rememberCoroutineScope(),
    importer: ProjectPackageImporter = koinInject(),
    reader: ProjectPackageReader = koinInject(),
    chooseFile: () -> File? = ::chooseImportFile,
) {
    // A scope tied to this composition that is handed to the model as its coroutineScope, while
    // operationScope is passed separately; a caller may supply an operationScope that outlives the
    // dialog.
    val dialogScope = rememberCoroutineScope()
    // remember has no keys, so the model is created on the first composition only and keeps the
    // importer, reader and scopes passed then; projects is handed over as a lambda returning
    // existingProjects rather than as the list itself.
    val model = remember {
        NewProjectViewModel(
            importer = importer,
            reader = reader,
            projects = { existingProjects },
            coroutineScope = dialogScope,
            operationScope = operationScope,
        )
    }
    // Keyed on initialFile, so the model gets the file again only when the caller passes a
    // different one; a null file does nothing and leaves any file chosen with the button in place.
    LaunchedEffect(initialFile) {
        initialFile?.let(model::onFileSelected)
    }
    // The same setter is used by the destination radio buttons below, where null means a new
    // project and an id means an existing one; a null initialProjectId is skipped here, so it
    // never resets a choice.
    LaunchedEffect(initialProjectId) {
        initialProjectId?.let(model::setSelectedPackage)
    }
    // Each emission of model.state recomposes the dialog, and every branch below reads from this
    // one snapshot.
    val state by model.state.collectAsState()

    // Drawn as a second dialog next to the main one whenever state.details is set; the outside
    // click and the Close button both go through dismissDetails, so the model decides when it
    // disappears.
    state.details?.let { details ->
        AlertDialog(
            onDismissRequest = model::dismissDetails,
            confirmButton = {
                TextButton(onClick = model::dismissDetails) { Text("Close") }
            },
            title = { Text(details.title) },
            text = {
                Column(
                    Modifier
                        .widthIn(min = 520.dp, max = 860.dp)
                        .heightIn(max = 600.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    // Lets the user select and copy the detail message, which can be long; the
                    // column scrolls past 600 dp.
                    SelectionContainer {
                        Text(details.message)
                    }
                }
            },
        )
    }

    // The title changes to "Project imported" as soon as state.result is set, even if that result
    // also carries errors.
    AlertDialog(
        modifier = Modifier.testTag("project_import_dialog"),
        // Closing is blocked while an operation reports progress.
        onDismissRequest = { if (state.progressMessage == null) onDismiss() },
        title = {
            Text(if (state.result == null) "Import project" else "Project imported")
        },
        text = {
            Column(
                Modifier
                    .widthIn(min = 480.dp, max = 760.dp)
                    .heightIn(max = 680.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The three branches are exclusive and are checked in order: a result wins over a
                // partial project, and the file picker and preview appear only when neither is
                // set.
                val result = state.result
                val partial = state.partialProject
                if (result != null) {
                    // Errors are listed above the summary, so a result can report failures and
                    // still show what was imported.
                    result.errors.forEach { error -> Text(error, color = MaterialTheme.colorScheme.error) }
                    ImportCompletionSummary(result.summary)
                } else if (partial != null) {
                    // The error is shown here for the partial branch; the picker branch shows it
                    // at the very bottom instead, so each branch shows it once.
                    state.error?.let { error ->
                        Text(error, color = MaterialTheme.colorScheme.error)
                    }
                    Text(
                        "Part of the package was already added to '${partial.name}' before this stopped:",
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Each part the model reports as already written becomes one bullet; nothing
                    // is rolled back, as the text below tells the user.
                    state.partialParts.forEach { part ->
                        Text("• $part", style = MaterialTheme.typography.bodySmall)
                    }
                    Text(
                        "Nothing was removed. The project's setup checklist lists these parts too. Adding the file again adds another copy of everything, so finish the rest by hand or with your AI.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    // chooseFile returns null when the user cancels, and then the model is not
                    // called; the button is disabled while the model reports it is busy.
                    OutlinedButton(
                        onClick = { chooseFile()?.let { file -> model.onFileSelected(file) } },
                        modifier = Modifier.testTag("project_import_choose_file"),
                        enabled = !state.isBusy,
                    ) {
                        Text("Choose file")
                    }
                    // Shown while the model is reading the chosen file, before any preview exists.
                    if (state.isInspecting) {
                        Text("Checking the file…")
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                    }
                    // The preview, and with it the destination and name fields, appears only when
                    // both the package and its manifest are present; a package without a manifest
                    // shows no form.
                    val packageFile = state.marketplaceProject
                    val manifest = packageFile?.manifest
                    if (packageFile != null && manifest != null) {
                        Column(
                            Modifier.testTag("project_import_preview"),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text(packageFile.name, style = MaterialTheme.typography.titleMedium)
                            if (manifest.description.isNotBlank()) {
                                Text(manifest.description)
                            }
                            // Only an ImportSource.CatalogSource is labelled as signed and shows
                            // its template name and version; every other source uses the unsigned
                            // label, which names the exporting version when manifest.exportedWith
                            // is set.
                            val origin = when (val source = state.source) {
                                is ImportSource.CatalogSource ->
                                    "Ipek, signed · template ${source.name} v${source.version}"
                                else -> "Exported ${manifest.exportedWith?.let { "with Ipek $it" }.orEmpty()}, not signed"
                                    .replace("  ", " ")
                            }
                            Text(origin, style = MaterialTheme.typography.bodySmall)
                            Text(
                                "Every entry matches the checksum listed in the file, so it is complete and uncorrupted. That does not say who made it or that nobody edited it after export.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                            // A null or blank checksum shows nothing; otherwise the checksum text
                            // is placed inside IpekMarkdown.
                            packageFile.checksum?.takeIf { it.isNotBlank() }?.let { checksum ->
                                IpekMarkdown {
                                    Text(checksum)
                                }
                            }
                            HorizontalDivider()
                            Text("Contents", style = MaterialTheme.typography.titleSmall)
                            val contents = manifest.contents
                            // Collects one line per kind of content in a fixed order (workflows,
                            // dashboards, document, input files, database, schedules) and then
                            // renders each line as a bullet; empty kinds add no line. Names are
                            // joined with joinToString's default ", " separator after the
                            // pluralize prefix.
                            buildList {
                                if (contents.workflows.isNotEmpty()) {
                                    add(
                                        "${pluralize(contents.workflows.size, "workflow")}: " +
                                            contents.workflows.joinToString { it.name },
                                    )
                                }
                                if (contents.dashboards.isNotEmpty()) {
                                    add(
                                        "${pluralize(contents.dashboards.size, "dashboard")}: " +
                                            contents.dashboards.joinToString { it.title },
                                    )
                                }
                                if (contents.document) add("Project document")
                                if (contents.files.count > 0) {
                                    add(
                                        "${pluralize(contents.files.count, "input file")} " +
                                            "(${formatBytes(contents.files.bytes)})",
                                    )
                                }
                                // Tables are listed as name plus row count, where "%,d" groups
                                // digits by locale, so 12345 rows reads "12,345 rows" in an
                                // English locale; with no tables the joined text is blank and the
                                // total size from formatBytes is shown instead.
                                if (contents.data.included) {
                                    val tables = contents.data.tables
                                        .joinToString { "${it.name} (${"%,d".format(it.rows)} rows)" }
                                        .ifBlank { formatBytes(contents.data.bytes) }
                                    add("Project DB: $tables")
                                }
                                // Counts workflows whose automation flag is set; they are also
                                // counted in the workflow line above, and this line adds that
                                // their schedules arrive switched off.
                                val scheduledWorkflows = contents.workflows.count { it.automation }
                                if (scheduledWorkflows > 0) {
                                    add("${pluralize(scheduledWorkflows, "schedule")}, arriving switched off")
                                }
                            }.forEach { item -> Text("• $item", style = MaterialTheme.typography.bodyMedium) }

                            // Splits the workers by isBundled. Workers from the catalog are listed
                            // first, and the warning and the per-worker Trust buttons appear only
                            // when at least one worker is bundled in the file.
                            val bundled = contents.workers.filter { it.isBundled }
                            val catalog = contents.workers.filterNot { it.isBundled }
                            if (contents.workers.isNotEmpty()) {
                                Column(
                                    Modifier.testTag("project_import_workers"),
                                    verticalArrangement = Arrangement.spacedBy(4.dp),
                                ) {
                                    Text("Workers", style = MaterialTheme.typography.titleSmall)
                                    // A blank display name falls back to the plugin id.
                                    catalog.forEach { worker ->
                                        Text(
                                            "• ${worker.displayName.ifBlank { worker.pluginId }} v${worker.version}: from the Marketplace (downloads if missing)",
                                            style = MaterialTheme.typography.bodySmall,
                                        )
                                    }
                                    if (bundled.isNotEmpty()) {
                                        Text(
                                            "Included in the file: these run on this computer with your permissions. Ipek does not sandbox worker code. Read the source if you do not know the sender.",
                                            color = MaterialTheme.colorScheme.error,
                                            style = MaterialTheme.typography.bodySmall,
                                        )
                                        bundled.forEach { worker ->
                                            Row(verticalAlignment = Alignment.CenterVertically) {
                                                Text(
                                                    "• ${worker.displayName.ifBlank { worker.pluginId }} v${worker.version} (${worker.pluginId})",
                                                    Modifier.weight(1f),
                                                    style = MaterialTheme.typography.bodySmall,
                                                )
                                                // Passes both the plugin id and the version to the
                                                // model, so trust is asked for a specific version of
                                                // the worker.
                                                TextButton(
                                                    onClick = { model.trustWorker(worker.pluginId, worker.version) },
                                                ) {
                                                    Text("Trust")
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // The section appears when either list has entries. A blank label
                            // falls back to the parameter path joined with dots, so a path of
                            // ["auth", "token"] reads "auth.token".
                            if (manifest.requiredCredentials.isNotEmpty() || manifest.blankedValues.isNotEmpty()) {
                                Text("After import you will enter", style = MaterialTheme.typography.titleSmall)
                                manifest.requiredCredentials.forEach { credential ->
                                    Text(
                                        "• key: ${credential.label.ifBlank { credential.paramPath.joinToString(".") }}",
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                                manifest.blankedValues.forEach { value ->
                                    Text(
                                        "• ${value.label.ifBlank { value.paramPath.joinToString(".") }}",
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                            if (manifest.notes.isNotEmpty()) {
                                Text("Notes from the export", style = MaterialTheme.typography.titleSmall)
                                // Only the first 12 notes are shown, and nothing indicates that
                                // more were cut.
                                manifest.notes.take(12).forEach { note ->
                                    Text("• $note", style = MaterialTheme.typography.bodySmall)
                                }
                            }
                            HorizontalDivider()
                            // The checkbox appears only when the package has dashboards; setFlag
                            // receives the new checked value directly from the checkbox.
                            if (contents.dashboards.isNotEmpty()) {
                                Row(
                                    modifier = Modifier.testTag("project_import_activate_dashboards"),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Checkbox(
                                        checked = state.activateDashboards,
                                        onCheckedChange = model::setFlag,
                                        enabled = !state.isBusy,
                                    )
                                    Column {
                                        Text("Build and activate dashboards")
                                        Text(
                                            "Builds the dashboard code on this computer (needs the JDK and Gradle from Settings → Build dependencies). Network access and workflow buttons stay off until you allow them on the dashboard's Settings page.",
                                            style = MaterialTheme.typography.bodySmall,
                                        )
                                    }
                                }
                            }
                            // "New project" is selected exactly when no destination id is set. The
                            // existing-project option is offered only when there are projects at
                            // all.
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                RadioButton(
                                    selected = state.destinationProjectId == null,
                                    onClick = { model.setSelectedPackage(null) },
                                    enabled = !state.isBusy,
                                )
                                Text("New project", style = MaterialTheme.typography.titleSmall)
                                if (existingProjects.isNotEmpty()) {
                                    Spacer(Modifier.padding(start = 16.dp))
                                    // Each click sets the destination to the first project in the
                                    // list; ExistingDestinationControls below receives the state,
                                    // the projects and the model.
                                    RadioButton(
                                        selected = state.destinationProjectId != null,
                                        onClick = { model.setSelectedPackage(existingProjects.first().id) },
                                        modifier = Modifier.testTag("project_import_existing_destination"),
                                        enabled = !state.isBusy,
                                    )
                                    Text("Add to an existing project", style = MaterialTheme.typography.titleSmall)
                                }
                            }
                            if (state.destinationProjectId != null) {
                                ExistingDestinationControls(state, existingProjects, model)
                            } else {
                                // The supporting text lambda is built only when nameError is
                                // non-null, so the field shows no helper line while the name is
                                // valid.
                                OutlinedTextField(
                                    value = state.projectName,
                                    onValueChange = model::setProjectName,
                                    label = { Text("New project name") },
                                    singleLine = true,
                                    enabled = !state.isBusy,
                                    isError = state.nameError != null,
                                    supportingText = state.nameError?.let { error -> { Text(error) } },
                                    modifier = Modifier.fillMaxWidth().testTag("project_import_name"),
                                )
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    OutlinedTextField(
                                        value = state.projectLocation,
                                        onValueChange = model::setProjectLocation,
                                        label = { Text("Folder") },
                                        singleLine = true,
                                        enabled = !state.isBusy,
                                        isError = state.locationError != null,
                                        supportingText = state.locationError?.let { error -> { Text(error) } },
                                        modifier = Modifier.weight(1f),
                                    )
                                    // Opens a directory-only Swing chooser. It starts in the typed
                                    // folder when that folder exists; otherwise takeIf yields null
                                    // and Swing falls back to its default directory.
                                    // showOpenDialog is modal and returns after the user closes
                                    // it, and only an approved choice replaces the field with the
                                    // absolute path.
                                    TextButton(
                                        onClick = {
                                            val chooser = JFileChooser().apply {
                                                fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
                                                currentDirectory = File(state.projectLocation).takeIf { it.isDirectory }
                                            }
                                            if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                                                model.setProjectLocation(chooser.selectedFile.absolutePath)
                                            }
                                        },
                                        enabled = !state.isBusy,
                                    ) {
                                        Text("Browse…")
                                    }
                                }
                            }
                        }
                    }
                    // The same null check on progressMessage also blocks closing the dialog by an
                    // outside click and disables the Cancel or Close button.
                    state.progressMessage?.let { message ->
                        Text(message, style = MaterialTheme.typography.bodySmall)
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                    }
                    state.error?.let { error ->
                        Text(error, color = MaterialTheme.colorScheme.error)
                    }
                }
            }
        },
        confirmButton = {
            val project = state.result?.project ?: state.partialProject
            if (project != null) {
                // A finished result's project is preferred over a partial one; either way the user
                // can open it. Only when neither exists does the Import button appear, enabled by
                // state.canImport.
                TextButton(
                    onClick = { onOpenProject(project) },
                    modifier = Modifier.testTag("project_import_open"),
                ) {
                    Text("Open project")
                }
            } else {
                TextButton(
                    onClick = { model.import() },
                    modifier = Modifier.testTag("project_import_button"),
                    enabled = state.canImport,
                ) {
                    Text("Import")
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = state.progressMessage == null) {
                // The label becomes "Close" once a result exists; the button calls onDismiss
                // directly and does not go through the model.
                Text(if (state.result == null) "Cancel" else "Close")
            }
        },
    )
}

/**
 * Renders an import checklist as rows grouped under headings, with a checkbox per row only when a
 * toggle handler is supplied; otherwise the rows are read-only labels.
 */
@Composable
fun ChecklistView(
    checklist: ProjectPackageImportChecklist,
    onToggle: ((key: String, inSet: Boolean) -> Unit)? = null,
) {
    // The rows are recomputed from the checklist on every recomposition.
    val rows = checklist.rows()
    Column(
        Modifier.testTag("project_import_checklist"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // With no rows only the message is shown, because the grouping loop below then has nothing
        // to draw.
        if (rows.isEmpty()) {
            Text("Nothing left to set up. Connect your AI when you want to change something.")
        } else {
            Text("Before the first real run:", fontWeight = FontWeight.SemiBold)
        }
        // groupBy keeps the order in which each group first appears, and the order of rows inside
        // each group, so headings follow the order of the rows.
        for ((area, areaRows) in rows.groupBy { it.group() }) {
            Text(area, Modifier.padding(top = 4.dp), style = MaterialTheme.typography.titleSmall)
            for (row in areaRows) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (onToggle != null) {
                        val included = row.checked()
                        // Keyed on onToggle and row, so the checkbox callback is rebuilt only when
                        // one of them changes; it reports the row key together with the new
                        // checked value.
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

/**
 * Shows a modal Swing chooser that accepts only files with the ipekproj extension, because the
 * catch-all filter is removed, and returns the chosen file, or null when the user cancels or the
 * chooser reports an error.
 */
internal fun pickProjectPackageFile(): File? {
    val chooser = JFileChooser().apply {
        dialogTitle = "Import project"
        fileSelectionMode = JFileChooser.FILES_ONLY
        fileFilter = FileNameExtensionFilter("Ipek project package (.ipekproj)", "ipekproj")
        isAcceptAllFileFilterUsed = false
    }
    return if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
}

/**
 * Duplicate project names collapse into a single entry in the set.
 */
private fun List<Project>.toProjectNameSet(): Set<String> = map(Project::name).toSet()

// Runs the action only while the dialog is not busy.
private fun runIfNotBusy(
    action: () -> Unit,
    state: State<ImportUiState>,
) {
    // A null busyStage counts as idle; any stage, whatever its value, skips the action without
    // telling the caller.
    if (state.value.busyStage == null) action()
}

private fun enableFlag(state: MutableState<Boolean>) {
    state.value = true
}

private fun closeDropdown(state: MutableState<Boolean>) {
    state.value = false
}

/**
 * Forwards only the item's key and the new membership flag to toggleInSet on the model.
 */
private fun NewProjectViewModel.notifyRowToggled(item: ImportItem, inSet: Boolean) {
    toggleInSet(item.key(), inSet)
}
