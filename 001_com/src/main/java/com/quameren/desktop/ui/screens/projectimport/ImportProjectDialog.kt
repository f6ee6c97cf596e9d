/*
 * Shows a Compose dialog that imports a project package and reports the import result. A file
 * comes from initialFile, from the file picker or from a downloaded template, and each of these is
 * passed to the view model's importFile. From then on the dialog only renders the view model's
 * state flow: a package preview, a choice between a new project and merging into an existing one,
 * progress while busy, and finally warnings plus a checklist. busyStage blocks dismissal and hides
 * the Cancel and Import buttons, while isBusy disables the inputs and shows progress. The helper
 * composables below render the merge destination, templates, progress and the checklist.
 */
package com.quameren.desktop.ui.screens.projectimport

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.quameren.desktop.data.marketplace.projects.MarketplaceProjectRepository
import com.quameren.desktop.data.marketplace.projects.ProjectPackageWorkerRecord
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.di.ResolveProjectListing
import com.quameren.desktop.domain.projectpackage.ChecklistRow
import com.quameren.desktop.domain.projectpackage.ListingsState
import com.quameren.desktop.domain.projectpackage.PackageAvailability
import com.quameren.desktop.domain.projectpackage.PackageDownloader
import com.quameren.desktop.domain.projectpackage.ProjectImportProgress
import com.quameren.desktop.domain.projectpackage.ProjectPackageImportChecklist
import com.quameren.desktop.domain.projectpackage.ProjectPackageImporter

import java.io.File

import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.koin.compose.currentKoinScope
import org.koin.compose.koinInject

/**
 * Dialog that imports a project package: the user picks a file, reviews what it
 * contains, chooses a name and parent folder, and after the import sees what
 * still needs setting up.
 */
@Composable
fun showImportProjectDialog(
    existingProjects: List<Project>,
    onDismiss: () -> Unit,
    onOpenProject: (Project) -> Unit,
    initialFile: File? = null,
    operationScope: CoroutineScope = rememberCoroutineScope(),
    importer: ProjectPackageImporter = koinInject(),
    reader: MarketplaceProjectRepository = koinInject(),
    chooseFile: () -> File? = remember { ::pickProjectFile },
    currentProjectName: String? = null,
    templates: PackageDownloader = koinInject(),
) {
    // uiScope belongs to this composition, while background work runs in operationScope.
    // operationScope defaults to another composition scope, but a caller can pass a different one.
    val uiScope = rememberCoroutineScope()
    // remember has no keys, so the view model is built once for the dialog's lifetime, and later
    // importer or reader arguments are ignored. The name lambda closes over the existingProjects
    // value from the first composition.
    val viewModel = remember {
        ProjectImportViewModel(
            importer,
            reader,
            existingNamesProvider = { existingProjects.map { it.name }.toSet() },
            scope = uiScope,
            backgroundScope = operationScope,
        )
    }
    // Keyed on initialFile, so the effect runs on first composition and again only when a
    // different file is passed. A null file does nothing.
    LaunchedEffect(initialFile) {
        initialFile?.let { viewModel.importFile(it) }
    }
    // Each emission from the state flow recomposes the dialog. details is read once here and
    // reused by the template and preview branches below.
    val state by viewModel.stateFlow.collectAsState()
    val details = state.inspectionDetails

    // A source or text viewer opens as a second dialog on top of the import dialog while state
    // holds one. Both of its close paths call resetState.
    state.sourceViewer?.let { viewer ->
        AlertDialog(
            onDismissRequest = viewModel::resetState,
            confirmButton = {
                TextButton(onClick = viewModel::resetState) {
                    Text("Close")
                }
            },
            title = { Text(viewer.title) },
            text = {
                Column(
                    Modifier
                        .widthIn(max = 760.dp)
                        .heightIn(max = 560.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    // Monospace keeps source indentation aligned, and SelectionContainer lets the
                    // user select and copy the text.
                    SelectionContainer { Text(viewer.text, fontFamily = FontFamily.Monospace) }
                }
            },
        )
    }

    // Outside clicks and Escape are ignored while busyStage is set, so the dialog cannot be closed
    // during an import. The Cancel button below follows the same rule.
    AlertDialog(
        onDismissRequest = { if (state.busyStage == null) onDismiss() },
        modifier = Modifier.testTag("project_import_dialog"),
        title = { Text(if (state.busyStage != null) "Importing project" else "Import project") },
        text = {
            Column(
                Modifier
                    .widthIn(min = 480.dp, max = 680.dp)
                    .heightIn(max = 560.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // busyStage and isBusy are separate flags. busyStage controls the heading, the
                // keep-open note and the buttons, while isBusy controls the progress view and
                // disables the inputs.
                if (state.busyStage != null) {
                    Text(state.projectName, style = MaterialTheme.typography.titleMedium)
                }
                if (state.isBusy) {
                    // When no progress has been reported yet, a label-only progress is used. Its
                    // fraction is null, so showImportProgress draws an indeterminate bar.
                    showImportProgress(state.progress ?: ProjectImportProgress("Checking the file…"))
                }
                // Only one branch is shown: the running-import note, the finished result, or the
                // editable form.
                if (state.busyStage != null) {
                    Text(
                        "Keep Ipek open until the import finishes.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else if (state.result != null) {
                    // The !! cannot throw here because the branch is entered only when result is
                    // non-null. Warnings appear in the error colour above the checklist.
                    for (message in state.result!!.warnings) {
                        Text(message, color = MaterialTheme.colorScheme.error)
                    }
                    // No onToggle is passed, so the checklist renders read-only.
                    showChecklist(state.result!!.checklist)
                } else {
                    if (currentProjectName != null) {
                        Text(
                            "After import, Ipek will switch from “$currentProjectName” " +
                                "to the new project.",
                        )
                    }
                    // chooseFile returns null when the user cancels, and then the state is left
                    // untouched.
                    OutlinedButton(
                        onClick = { chooseFile()?.let { viewModel.importFile(it) } },
                        enabled = !state.isBusy,
                        modifier = Modifier.testTag("project_import_choose_file"),
                    ) {
                        Text(
                            if (state.inspectionDetails != null) "Choose a different project…"
                            else "Choose a project file…",
                        )
                    }
                    // Without a file yet, a Marketplace template can be downloaded and inspected instead.
                    if (details == null) {
                        // viewModel::importFile is the same entry point the picker uses, so a
                        // downloaded template is inspected exactly like a chosen file.
                        showTemplates(templates, viewModel::importFile, enabled = !state.isBusy)
                    }
                    if (details != null) {
                        val summary = details.summary
                        val contents = summary.contents
                        Column(
                            Modifier.testTag("project_import_preview"),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Text(
                                details.name,
                                style = MaterialTheme.typography.titleMedium,
                            )
                            // A null destinationProjectId means a new project; any id means a
                            // merge into that project.
                            Text(if (state.destinationProjectId == null) "Creates a new project on this computer." else "Adds to an existing project.")
                            Text(
                                buildString {
                                    append(pluralize(contents.workflows.size, "workflow"))
                                    // Worker records are counted by distinct pluginId. Records for
                                    // plugins a, a and b give pluralize(2, "worker plugin").
                                    val workers = contents.workers.map { it.pluginId }.distinct().size
                                    append(" · ${pluralize(workers, "worker plugin")}")
                                    append(" · ${pluralize(contents.dashboards.size, "dashboard")}")
                                },
                            )
                            if (contents.workflows.isNotEmpty()) {
                                Text(
                                    contents.workflows.joinToString { it.name },
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            if (contents.document) Text("Project document")
                            // The input-files line also appears when the file count is zero but
                            // the summary lists directories, so a package of empty folders still
                            // shows it.
                            if (contents.files.count > 0 || summary.directories.isNotEmpty()) {
                                Text("Input files · ${formatSize(contents.files.bytes)}")
                            }
                            if (contents.data.included) {
                                Text("Project DB · ${formatSize(contents.data.bytes)}")
                            }
                            if (contents.history.count > 0) {
                                Text("Run history · ${formatSize(contents.history.bytes)}")
                            }
                            // Workers not bundled in the package come from the Marketplace.
                            if (contents.workers.any { !it.isBundled }) {
                                Text(
                                    "Some workers will download from the Marketplace.",
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            Text(
                                "Import files only from someone you trust. Included worker code " +
                                    "runs on this computer; dashboards are built and initialized " +
                                    "during import.",
                                style = MaterialTheme.typography.bodySmall,
                            )

                            // Only bundled workers carry code inside the package, so only they get
                            // a View source button.
                            val bundled = contents.workers.filter(ProjectPackageWorkerRecord::isBundled)
                            if (bundled.isNotEmpty()) {
                                // Keyed on details.path, so inspecting a different package
                                // collapses the source list again.
                                val expanded = remember(details.path) { mutableStateOf(false) }
                                Column(
                                    Modifier.testTag("project_import_workers"),
                                ) {
                                    TextButton(onClick = { expanded.value = !expanded.value }) {
                                        Text(
                                            if (expanded.value) "Hide worker source"
                                            else "View worker source",
                                        )
                                    }
                                    if (expanded.value) {
                                        bundled.forEach { worker ->
                                            Row(verticalAlignment = Alignment.CenterVertically) {
                                                Text(
                                                    "${worker.displayName.ifBlank { worker.pluginId }} v${worker.version}",
                                                    modifier = Modifier.weight(1f),
                                                    style = MaterialTheme.typography.bodySmall,
                                                )
                                                TextButton(
                                                    onClick = { viewModel.loadPluginSource(worker.pluginId, worker.version) },
                                                ) {
                                                    Text("View source")
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            Text(
                                "Enter your own API credentials after import. Schedules stay switched off until you enable them.",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(
                                selected = state.destinationProjectId == null,
                                onClick = { viewModel.setSelectedPackage(null) },
                                enabled = !state.isBusy,
                            )
                            Text("New project", style = MaterialTheme.typography.titleSmall)
                            if (existingProjects.isNotEmpty()) {
                                Spacer(Modifier.padding(start = 16.dp))
                                // Switching to a merge picks the first existing project as the
                                // initial destination, and ExistingDestination's menu changes it
                                // later. This option is offered only when existingProjects is not
                                // empty.
                                RadioButton(
                                    selected = state.destinationProjectId != null,
                                    onClick = { viewModel.setSelectedPackage(existingProjects.first().id) },
                                    modifier = Modifier.testTag("project_import_existing_destination"),
                                    enabled = !state.isBusy,
                                )
                                Text("Add to an existing project", style = MaterialTheme.typography.titleSmall)
                            }
                        }
                        // A merge needs no name or folder because it targets an existing project,
                        // so those fields appear only for a new project.
                        if (state.destinationProjectId != null) {
                            ExistingDestination(state, existingProjects, viewModel)
                        } else {
                        // Every keystroke goes to setName, and any nameError from the state is
                        // shown as supporting text with the field marked as an error.
                        OutlinedTextField(
                            state.projectName,
                            viewModel::setName,
                            label = { Text("Project name") },
                            isError = state.nameError != null,
                            supportingText = state.nameError?.let { { Text(it) } },
                            enabled = !state.isBusy,
                            singleLine = true,
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("project_import_name"),
                        )

                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The parent folder can be typed or set through Browse. Both paths go
                            // through setLocation, so pathError covers either input.
                            OutlinedTextField(
                                state.parentFolder,
                                viewModel::setLocation,
                                label = { Text("Parent folder") },
                                isError = state.pathError != null,
                                supportingText = state.pathError?.let { { Text(it) } },
                                enabled = !state.isBusy,
                                singleLine = true,
                                modifier = Modifier
                                    .weight(1f)
                                    .testTag("project_import_parent_folder"),
                            )
                            TextButton(
                                onClick = {
                                    val chooser = JFileChooser().apply {
                                        fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
                                        // The chooser starts in the typed folder only if it is an
                                        // existing directory. Otherwise currentDirectory is null
                                        // and JFileChooser uses its default directory.
                                        currentDirectory = File(state.parentFolder).takeIf { it.isDirectory }
                                    }
                                    if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                                        // showOpenDialog(null) is modal with no parent component.
                                        // The absolute path goes through the same setLocation as
                                        // typed text.
                                        viewModel.setLocation(chooser.selectedFile.absolutePath)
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

                // Errors are shown below whichever branch is active, including the busy and result
                // views.
                state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            if (state.result != null) {
                // After a result exists, the confirm slot becomes Open project for the imported
                // project.
                TextButton(onClick = { onOpenProject(state.result!!.project) }) {
                    Text("Open project")
                }
            } else if (state.busyStage == null) {
                // Enabled only when the state reports isReadyToImport. When the outcome has no
                // warnings the project opens at once; otherwise the dialog stays on the result so
                // the warnings can be read, and Open project is used instead.
                TextButton(
                    onClick = {
                        viewModel.importProject { outcome ->
                            if (outcome.warnings.isEmpty()) {
                                onOpenProject(outcome.project)
                            }
                        }
                    },
                    enabled = state.isReadyToImport,
                    modifier = Modifier.testTag("project_import_button"),
                ) { Text("Import") }
            }
        },
        dismissButton = {
            if (state.busyStage == null) {
                // Cancel is hidden while busyStage is set, matching the dismiss guard above.
                TextButton(onClick = onDismiss) {
                    Text("Cancel")
                }
            }
        },
    )
}

/**
 * The destination picker of a merge and what the merge adds: clashing names, and the Project DB
 * tables whose rows the user chooses to append.
 */
@Composable
private fun ExistingDestination(
    state: ImportUiState,
    projects: List<Project>,
    viewModel: ProjectImportViewModel,
) {
    // Local to this composable, it tracks only whether the destination menu is open.
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { open = true }, enabled = !state.isBusy) {
            // Shows the name of the project whose id matches destinationProjectId, or a prompt if
            // none matches.
            Text(projects.firstOrNull { it.id == state.destinationProjectId }?.name ?: "Choose a project")
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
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
            "and the document is appended.",
        style = MaterialTheme.typography.bodySmall,
    )
    // Until the merge preview is ready only a progress bar is shown.
    val preview = state.mergePreview ?: return LinearProgressIndicator(Modifier.fillMaxWidth())
    if (preview.workflowNameClashes.isNotEmpty()) {
        // Lists the workflow names in the preview's clash list, under the "(2)" renaming wording.
        Text("Renamed with (2): ${preview.workflowNameClashes.joinToString()}", style = MaterialTheme.typography.bodySmall)
    }
    if (preview.dashboardIdClashes.isNotEmpty()) {
        Text("Added as new dashboards: ${preview.dashboardIdClashes.joinToString()}", style = MaterialTheme.typography.bodySmall)
    }
    if (preview.tables.isNotEmpty()) {
        Text("Project DB rows", style = MaterialTheme.typography.titleSmall)
        // Each table gets a checkbox that is checked when its id is in appendTables. Toggling it
        // passes the id and the new checked value to toggleInSet.
        preview.tables.forEach { item ->
            Row(Modifier.testTag("project_import_append_${item.id}"), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = item.id in state.appendTables,
                    onCheckedChange = { viewModel.toggleInSet(item.id, it) },
                    enabled = !state.isBusy && item.append,
                )
                // The branches are tried in order. For example, append false, skipReason null,
                // claimedElsewhere true and claimedHere true skips the third case and falls to the
                // first-run text.
                val detail = when {
                    item.append -> "append rows; rows whose key already exists stay as they are"
                    item.skipReason != null -> "skipped, ${item.skipReason}"
                    item.tableClaimedElsewhere && !item.tableClaimedHere -> "skipped, the project's table belongs to another worker"
                    else -> "skipped, its worker creates the table on its first run"
                }
                // "%,d" groups digits using the default locale, so 1234567 prints as 1,234,567 in
                // an English locale.
                Text("${item.id} (${"%,d".format(item.rowCount)} rows): $detail", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * The Marketplace's project templates: one is downloaded (checked against the catalog's
 * checksum) and handed to [onDownloaded] like a chosen file; its README can be read first.
 */
@Composable
private fun showTemplates(templates: PackageDownloader, onDownloaded: (File) -> Unit, enabled: Boolean) {
    // produceState starts at null and calls listProjects once per downloader instance, because
    // templates is the key.
    val listings by produceState<ListingsState?>(null, templates) { value = templates.listProjects() }
    val error = remember { mutableStateOf<String?>(null) }
    val downloading = remember { mutableStateOf(false) }
    val readme = remember { mutableStateOf<SourceView?>(null) }
    val scope = rememberCoroutineScope()
    // currentKoinScope is itself composable, so it is read here during composition and the
    // captured scope is used later inside the coroutine.
    val koinScope = currentKoinScope()
    val rows = (listings as? ListingsState.Loaded)?.listings.orEmpty()
    // Any state other than Loaded, or an empty list, returns before anything is drawn, so the
    // template section simply does not appear.
    if (rows.isEmpty()) return
    readme.value?.let { viewer ->
        AlertDialog(
            onDismissRequest = { readme.value = null },
            confirmButton = { TextButton(onClick = { readme.value = null }) { Text("Close") } },
            title = { Text(viewer.title) },
            text = { Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState())) { SelectionContainer { Text(viewer.text) } } },
        )
    }
    Column(Modifier.testTag("project_import_templates"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Or start from a Marketplace template", style = MaterialTheme.typography.titleSmall)
        rows.forEach { listing ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) { TemplateDetailsLambda(listing)() }
                TextButton(onClick = {
                    scope.launch {
                        // Resolution may return null, and a listing without a README gets fallback
                        // text. A blank display name falls back to the template id as the title.
                        val text = ResolveProjectListing(koinScope).resolveListing(listing.entry)?.readme
                        readme.value = SourceView(listing.entry.displayName.ifBlank { listing.entry.projectTemplateId }, text ?: "This template has no README.")
                    }
                }) { Text("Read me") }
                TextButton(
                    onClick = {
                        downloading.value = true
                        error.value = null
                        scope.launch { DownloadPackageLambda(templates, listing, onDownloaded, error, downloading)(this) }
                    },
                    enabled = enabled && !downloading.value && listing.state == PackageAvailability.ADD,
                    modifier = Modifier.testTag("project_import_template_${listing.entry.projectTemplateId}"),
                ) { Text("Use template") }
            }
        }
        // One shared bar covers any running download.
        if (downloading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/**
 * Renders one progress snapshot. A null fraction draws an indeterminate bar. A set fraction draws
 * a determinate bar plus a count line, which requires total to be non-null because of the !!. An
 * optional detail line is clipped to two lines.
 */
@Composable
fun showImportProgress(progress: ProjectImportProgress) {
    Column(
        Modifier
            .fillMaxWidth()
            .testTag("project_import_progress"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(progress.label, style = MaterialTheme.typography.titleMedium)
        val fraction = progress.fraction
        if (fraction == null) {
            LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("project_import_progress_bar"),
            )
        } else {
            LinearProgressIndicator(
                progress = { fraction },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("project_import_progress_bar"),
            )
            Text(
                buildString {
                    // With completed 3, total 10 and unit "file", the line is "3 of " followed by
                    // pluralize(10, "file").
                    append("${progress.completed} of ")
                    append(pluralize(progress.total!!, progress.unit))
                },
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Long detail text such as a path is cut to two lines with an ellipsis, so the dialog
        // height stays stable.
        progress.detail?.let { path ->
            Text(
                path,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Renders the import checklist grouped by section. [onToggle] turns each row
 * into a checkbox; the import result leaves it null, showing a plain list.
 */
@Composable
fun showChecklist(
    checklist: ProjectPackageImportChecklist,
    onToggle: ((key: String, done: Boolean) -> Unit)? = null,
) {
    // rows() is called on every recomposition, and both the empty message and the grouping are
    // based on its result.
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
        // groupBy keeps sections in the order they first appear and keeps row order within each
        // section.
        rows.groupBy(ChecklistRow::section).forEach { (section, sectionRows) ->
            Text(
                section,
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.padding(top = 4.dp),
            )
            sectionRows.forEach { row ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    when (onToggle) {
                        // In read-only mode a spacer takes the checkbox's place and indents the
                        // text.
                        null -> Spacer(Modifier.padding(start = 8.dp))
                        else -> Checkbox(
                            checked = row.done,
                            onCheckedChange = { onToggle(row.key, it) },
                        )
                    }
                    Text(row.text, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/**
 * Lets the user choose a project package file. Null when the user cancels.
 */
fun pickProjectFile(): File? {
    val chooser = JFileChooser().apply {
        dialogTitle = "Import project"
        fileSelectionMode = JFileChooser.FILES_ONLY
        fileFilter = FileNameExtensionFilter("Ipek project package (.ipekproj)", "ipekproj")
        // Turning off the accept-all filter leaves only the package filter, whose extension match
        // ignores case.
        isAcceptAllFileFilterUsed = false
    }
    // Cancel or a chooser error both give null; only the approve option returns the selected file.
    return if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
        chooser.selectedFile
    } else {
        null
    }
}
