package com.quameren.desktop.ui.screens.projects

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quameren.desktop.domain.models.Project

/**
 * The project list shown while no project is open: create, add, open and delete projects, and the
 * cleanup dialog. [onBack] gets the id of the project the user opens.
 */
@Composable
fun showProjectList(
    viewModel: ProjectListViewModel,
    onBack: (String) -> Unit,
) {
    val state by viewModel.state.collectAsState()
    val pendingDelete = remember { mutableStateOf<Project?>(null) }
    val listState = rememberLazyListState()

    // A project that was just created or added is scrolled into view once it is in the list.
    LaunchedEffect(state.highlightedProjectId, state.projects) {
        val index = state.projects.indexOfFirst { it.id == state.highlightedProjectId }
        if (index >= 0) listState.animateScrollToItem(index)
    }

    Column(modifier = Modifier.fillMaxSize().padding(24.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Text("Projects", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            if (state.isBusy) {
                CircularProgressIndicator(modifier = Modifier.padding(end = 12.dp).width(20.dp))
            }
            Button(onClick = viewModel::openCreateDialog) { Text("New project") }
            Spacer(Modifier.width(8.dp))
            OutlinedButton(onClick = viewModel::addExistingProject) { Text("Add existing folder") }
            Spacer(Modifier.width(8.dp))
            TextButton(onClick = viewModel::showCleanupDialog) { Text("Cleanup…") }
        }

        val error = state.error
        if (error != null && !state.isCreateDialogOpen) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) {
                Text(error, color = MaterialTheme.colorScheme.error, modifier = Modifier.weight(1f))
                TextButton(onClick = viewModel::clearError, content = DismissButtonLambda.DismissButton)
            }
        }

        if (state.projects.isEmpty() && !state.isBusy) {
            Text(
                "No projects yet. Create one or add an existing project folder.",
                modifier = Modifier.padding(top = 24.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        val open: (Project) -> Unit = { project ->
            viewModel.onProjectSelected(project.id)
            onBack(project.id)
        }
        // The rows and their count come from one list, so a newer list never meets an older row copy.
        val projects = state.projects
        val itemContent = ProjectItemContent(
            items = projects,
            counts = emptyMap(),
            onSelect = open,
            onEdit = open,
            onMore = { project -> pendingDelete.value = project },
        )
        LazyColumn(state = listState, modifier = Modifier.fillMaxWidth().padding(top = 16.dp)) {
            items(projects.size) { index ->
                val highlighted = projects[index].id == state.highlightedProjectId ||
                    projects[index].id == state.selectedProjectId
                val background = if (highlighted) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface
                Column(modifier = Modifier.fillMaxWidth().background(background)) {
                    itemContent.renderItem(this@items, index)
                }
            }
        }
    }

    if (state.isCreateDialogOpen) {
        CreateProjectDialog(state, viewModel)
    }

    state.pendingInPlaceInitPath?.let { path ->
        AlertDialog(
            onDismissRequest = viewModel::dismissInPlaceInitOffer,
            title = { Text("No project in this folder") },
            text = { Text("$path has no project database. Create a new project in this folder?") },
            confirmButton = { Button(onClick = viewModel::initializeProjectHere) { Text("Create project here") } },
            dismissButton = { TextButton(onClick = viewModel::dismissInPlaceInitOffer) { Text("Cancel") } }
        )
    }

    pendingDelete.value?.let { project ->
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            title = { Text("Remove project") },
            text = {
                Text(
                    if (project.userOwnedFolder) "Remove \"${project.name}\" from the project list? Its folder ${project.folderPath} stays on disk."
                    else "Remove \"${project.name}\"? Ipek created its folder, so ${project.folderPath} and everything in it are deleted from disk."
                )
            },
            confirmButton = {
                Button(onClick = {
                    pendingDelete.value = null
                    viewModel.deleteProject(project.id)
                }) { Text("Remove") }
            },
            dismissButton = { TextButton(onClick = { pendingDelete.value = null }) { Text("Cancel") } }
        )
    }

    if (state.isCleanupDialogOpen) {
        AlertDialog(
            onDismissRequest = { if (!state.isCleaning) viewModel.dismissCleanupDialog() },
            title = { Text("Cleanup") },
            text = {
                Column {
                    Text("The selected data is removed and the app closes afterwards.")
                    CleanupOption("App settings", state.cleanupSettings, !state.isCleaning, viewModel::setCleanupSettings)
                    CleanupOption("Installed plugins", state.cleanupInstalledPlugins, !state.isCleaning, viewModel::setCleanupInstalledPlugins)
                    CleanupOption("Plugin sources", state.cleanupPluginSources, !state.isCleaning, viewModel::setCleanupPluginSources)
                    state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                Button(onClick = viewModel::executeCleanup, enabled = !state.isCleaning) {
                    Text(if (state.isCleaning) "Cleaning…" else "Clean up")
                }
            },
            dismissButton = {
                TextButton(onClick = viewModel::dismissCleanupDialog, enabled = !state.isCleaning) { Text("Cancel") }
            }
        )
    }
}

@Composable
private fun CreateProjectDialog(state: ProjectListState, viewModel: ProjectListViewModel) {
    AlertDialog(
        onDismissRequest = viewModel::closeCreateDialog,
        title = { Text("New project") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = state.newProjectName,
                    onValueChange = viewModel::onProjectNameChanged,
                    label = { Text("Name") },
                    isError = state.nameError != null,
                    supportingText = state.nameError?.let { { Text(it) } },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = state.destinationPath,
                        onValueChange = viewModel::onProjectPathChanged,
                        label = { Text("Location") },
                        isError = state.pathError != null,
                        supportingText = state.pathError?.let { { Text(it) } },
                        singleLine = true,
                        modifier = Modifier.weight(1f)
                    )
                    Spacer(Modifier.width(8.dp))
                    OutlinedButton(onClick = viewModel::browseProjectPath) { Text("Browse…") }
                }
                state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            Button(
                onClick = viewModel::submitCreateProject,
                enabled = !state.isBusy && state.newProjectName.isNotBlank() && state.nameError == null && state.pathError == null
            ) { Text("Create") }
        },
        dismissButton = { TextButton(onClick = viewModel::closeCreateDialog) { Text("Cancel") } }
    )
}

@Composable
private fun CleanupOption(label: String, checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clickable(enabled = enabled) { onChange(!checked) }) {
        Checkbox(checked = checked, onCheckedChange = onChange, enabled = enabled)
        Text(label)
    }
}

/**
 * One project in the list: name and folder, opened by a click; the menu action removes it.
 */
@Composable
fun ProjectRow(
    project: Project,
    appointmentCount: Int,
    onSelect: () -> Unit,
    onEdit: () -> Unit,
    onMore: (() -> Unit)?,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onSelect).padding(horizontal = 12.dp, vertical = 10.dp)
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(project.name, style = MaterialTheme.typography.titleMedium)
            Text(project.folderPath, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        if (appointmentCount > 0) {
            Text("$appointmentCount", modifier = Modifier.padding(horizontal = 8.dp))
        }
        TextButton(onClick = onEdit) { Text("Open") }
        if (onMore != null) {
            TextButton(onClick = onMore) { Text("Remove") }
        }
    }
}
