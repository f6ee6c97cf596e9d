package com.quameren.desktop.ui.screens.projects

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quameren.desktop.automation2.AutomationPlan
import com.quameren.desktop.automation2.AutomationPlanImportPreview
import com.quameren.desktop.automation2.AutomationPlanImportResult
import com.quameren.desktop.automation2.PlanImporter
import com.quameren.desktop.core.AppPaths
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.repository.ProjectRepository
import java.util.concurrent.CancellationException
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * Imports an automation plan file into a new project or an existing one. An existing destination
 * is reviewed first (whether the plan is already in its Project document); the import then writes
 * the plan's requirements into that document. [onOpenProject] opens the project it ended in.
 */
@Composable
fun AutomationPlanImportDialog(
    onDismiss: () -> Unit,
    onOpenProject: (Project) -> Unit,
    planImporter: PlanImporter = koinInject(),
    projectRepository: ProjectRepository = koinInject(),
) {
    val scope = rememberCoroutineScope()
    val projects by projectRepository.observeProjects().collectAsState(emptyList())
    val plan = remember { mutableStateOf<AutomationPlan?>(null) }
    val busy = remember { mutableStateOf(false) }
    val reviewing = remember { mutableStateOf(false) }
    // Null while the destination is a new project.
    val projectId = remember { mutableStateOf<String?>(null) }
    val newProjectName = remember { mutableStateOf("") }
    val destinationPath = remember { mutableStateOf(AppPaths.projectsDirectory().absolutePath) }
    val preview = remember { mutableStateOf<AutomationPlanImportPreview?>(null) }
    val selectedProject = remember { mutableStateOf<AutomationPlanImportResult?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val projectMenuOpen = remember { mutableStateOf(false) }
    val chooseFile = ChooseFileReference(scope, busy, projectId, planImporter, plan, newProjectName, errorMessage)

    // Choosing an existing project reviews the plan against it before anything is written.
    fun selectDestination(id: String?) {
        projectId.value = id
        preview.value = null
        errorMessage.value = null
        if (id != null && readPlan(plan) != null) {
            reviewing.value = true
            scope.launch { CreateProjectLambda(planImporter, plan, projectId, preview, errorMessage, reviewing)(this) }
        }
    }

    val done = readSelectedProject(selectedProject)
    val canImport = !busy.value && !reviewing.value && done == null && readPlan(plan) != null &&
        if (readProjectId(projectId) == null) {
            readNewProjectName(newProjectName).isNotBlank() && readDestinationPath(destinationPath).isNotBlank()
        } else {
            readImportResult(preview) != null
        }

    AlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        title = { Text("Import an automation plan") },
        text = {
            Column(Modifier.width(560.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { chooseFile() }, enabled = !busy.value && done == null) {
                        ChooseFileButtonLabel(plan).Content(this)
                    }
                    readPlan(plan)?.let { Text(it.title, style = MaterialTheme.typography.titleSmall) }
                }
                readPlan(plan)?.let { chosen ->
                    Box(Modifier.fillMaxWidth().heightIn(max = 220.dp).verticalScroll(rememberScrollState())) {
                        StatusTextContent(chosen).Content()
                    }
                    Text("Destination", style = MaterialTheme.typography.titleSmall)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = projectId.value == null, onClick = { selectDestination(null) }, enabled = done == null)
                        Text("New project")
                        RadioButton(selected = projectId.value != null, onClick = { projects.firstOrNull()?.let { selectDestination(it.id) } }, enabled = done == null && projects.isNotEmpty())
                        Text("Existing project")
                    }
                    if (projectId.value == null) {
                        OutlinedTextField(newProjectName.value, { newProjectName.value = it }, label = { Text("Project name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                        OutlinedTextField(destinationPath.value, { destinationPath.value = it }, label = { Text("Parent folder") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    } else {
                        Box {
                            TextButton(onClick = { projectMenuOpen.value = true }, enabled = done == null) {
                                Text(projects.firstOrNull { it.id == projectId.value }?.name ?: "Choose a project")
                            }
                            DropdownMenu(expanded = projectMenuOpen.value, onDismissRequest = { projectMenuOpen.value = false }) {
                                projects.forEach { project ->
                                    DropdownMenuItem(text = { Text(project.name) }, onClick = {
                                        projectMenuOpen.value = false
                                        selectDestination(project.id)
                                    })
                                }
                            }
                        }
                        when {
                            reviewing.value -> Text("Reviewing the destination…", style = MaterialTheme.typography.bodySmall)
                            readImportResult(preview)?.alreadyImported == true ->
                                Text("This plan is already in the project's document; importing continues it.", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                errorMessage.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                done?.let { result ->
                    Text(
                        if (result.reused) "The plan was already in “${result.project.name}”." else "The requirements are now in “${result.project.name}”'s document.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        },
        confirmButton = {
            val result = readSelectedProject(selectedProject)
            if (result != null) {
                Button(onClick = { onOpenProject(result.project) }) { Text("Open project") }
            } else {
                Button(
                    enabled = canImport,
                    onClick = {
                        busy.value = true
                        errorMessage.value = null
                        scope.launch {
                            ImportPlanCoroutine(planImporter, projectId, plan, newProjectName, destinationPath, preview, selectedProject, errorMessage, busy)(this)
                        }
                    },
                ) { ImportButtonLabel(preview).Content(this) }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy.value) { CloseButtonLabel(selectedProject).Content(this) }
        },
    )
}

internal fun readPlan(state: MutableState<AutomationPlan?>): AutomationPlan? = state.value

internal fun readProjectId(state: MutableState<String?>): String? = state.value

internal fun readImportResult(state: MutableState<AutomationPlanImportPreview?>): AutomationPlanImportPreview? = state.value

internal fun readSelectedProject(state: MutableState<AutomationPlanImportResult?>): AutomationPlanImportResult? = state.value

internal fun readNewProjectName(state: MutableState<String>): String = state.value

internal fun readDestinationPath(state: MutableState<String>): String = state.value

internal fun writeSelectedProject(state: MutableState<AutomationPlanImportResult?>, value: AutomationPlanImportResult?) {
    state.value = value
}

internal fun writeImportResult(state: MutableState<AutomationPlanImportPreview?>, value: AutomationPlanImportPreview?) {
    state.value = value
}

internal fun writeErrorMessage(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun writeImporting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Picks a plan file and reads it through [PlanImporter.readPlanFile]. A new plan starts over on a
 * new project named after the plan's title; a file that can't be read leaves the last plan and
 * shows why.
 */
internal fun chooseFile(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    projectId: MutableState<String?>,
    planImporter: PlanImporter,
    plan: MutableState<AutomationPlan?>,
    newProjectName: MutableState<String>,
    errorMessage: MutableState<String?>,
) {
    val chooser = JFileChooser()
    chooser.fileFilter = FileNameExtensionFilter("Automation plans", "ipekplan", "json")
    chooser.dialogTitle = "Choose an automation plan"
    if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return
    val file = chooser.selectedFile ?: return
    busy.value = true
    scope.launch {
        try {
            val read = planImporter.readPlanFile(file)
            plan.value = read
            projectId.value = null
            newProjectName.value = read.title
            errorMessage.value = null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            errorMessage.value = error.message ?: "Couldn't read this plan file."
        } finally {
            busy.value = false
        }
    }
}
