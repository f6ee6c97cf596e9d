package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quameren.desktop.domain.models.builder.ArtifactFactKind
import com.quameren.desktop.domain.models.builder.ControlOutputRef
import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.desktop.domain.models.builder.PredicateClause
import com.quameren.desktop.domain.models.builder.PredicateLiteral
import com.quameren.desktop.domain.models.builder.PredicateOperand
import com.quameren.desktop.domain.models.builder.PredicateOperator
import com.quameren.desktop.domain.models.builder.RouteDecisionSource
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.models.builder.WorkflowControlConnection
import com.quameren.desktop.domain.models.builder.WorkflowNodeRef
import com.quameren.desktop.domain.models.builder.WorkflowRunManifest
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.usecases.builder.controlflow.ControlFlowStep
import com.quameren.desktop.domain.usecases.builder.controlflow.ExclusiveGroupPlanner
import com.quameren.desktop.domain.usecases.builder.controlflow.PathOutcome
import com.quameren.desktop.domain.usecases.builder.controlflow.RoutePreview
import com.quameren.desktop.ui.screens.builder.DetailDraft
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import com.quameren.workerplugin.sdk.domain.OutputPortRef
import java.io.File
import java.util.UUID

/** The clause a new route path starts with: the decision source has items (count > 0). */
internal fun defaultLiteral(): PredicateClause = PredicateClause(
    id = UUID.randomUUID().toString(),
    operand = PredicateOperand.ArtifactFact(ArtifactFactKind.COUNT),
    operator = PredicateOperator.GREATER_THAN,
    expected = PredicateLiteral.parseDecimal("0"),
)

/**
 * The editor of a focused flow control on the workflow tab. A Route shows its draft (name,
 * decision source, paths and what each path leads to, preview, save, run start, delete); a Join
 * shows what continues after it and the exclusive input groups of its paths. Everything is
 * read-only while the workflow runs or a historical run ([manifest]) is shown.
 */
@Composable
fun FlowControlEditorPanel(
    workflow: Workflow,
    controlId: String,
    draft: DetailDraft?,
    isRunning: Boolean,
    manifest: WorkflowRunManifest?,
    pinnedArtifacts: List<PinnedArtifact>,
    registry: WorkerTypeRegistry,
    projectPath: String?,
    onUpdateRouteDraft: (WorkflowControl.Route) -> Unit,
    onPreviewRoute: () -> Unit,
    onSaveRoute: () -> Unit,
    onReloadRouteDraft: () -> Unit,
    onRebaseRouteDraft: () -> Unit,
    onConnectRoutePathToWorker: (String, String, String) -> Unit,
    onConnectJoinToWorker: (String, String) -> Unit,
    onCreateExclusiveInputGroup: (ControlFlowStep) -> Unit,
    onRemoveExclusiveInputGroup: (String) -> Unit,
    onRemoveControlConnection: (String) -> Unit,
    onDeleteRoute: (String, Boolean) -> Unit,
    onAssignControlRunStart: (String) -> Unit,
    onSelectFile: (((String) -> Unit) -> Unit)?,
    onSelectFolder: (((String) -> Unit) -> Unit)?,
    onOpenPath: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val readOnly = isRunning || manifest != null
    val control = workflow.controls.firstOrNull { it.id == controlId }
    // In a historical run, how this control ran there.
    val runState = manifest?.controlStates?.firstOrNull { it.controlId == controlId }
    LazyColumn(
        modifier = modifier.fillMaxSize().testTag("flow_control_editor"),
        contentPadding = PaddingValues(16.dp, 16.dp, 16.dp, 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        when (control) {
            is WorkflowControl.Route -> {
                // The open draft of this route wins over the saved route.
                val route = draft?.routeDraft?.takeIf { it.id == control.id } ?: control
                val isCondition = route.paths.count { it.predicate != null } == 1
                item {
                    val expandedState = remember { mutableStateOf(true) }
                    with(RouteHeaderItem(true, isCondition, expandedState)) { composeItem() }
                }
                if (readOnly) item { ReadOnlyNoticeContent(manifest).renderNotice(this) }
                runState?.let { state -> item { with(RunStatusSurface(state)) { content() } } }
                if (draft?.externalWorkflowRevision != null) {
                    item { with(ConflictNoticeItem(onReloadRouteDraft, onRebaseRouteDraft)) { Item() } }
                }
                item { with(RouteNameFieldItem(route, readOnly, onUpdateRouteDraft)) { Field() } }
                item {
                    DecisionSourcePicker(workflow, registry, pinnedArtifacts, route, readOnly, onUpdateRouteDraft)
                    ProjectPathSource(route, projectPath, readOnly, onSelectFile, onSelectFolder, onOpenPath, onUpdateRouteDraft)
                }
                route.paths.forEachIndexed { index, path ->
                    item(key = "path_${path.id}") {
                        val isOtherwise = path.predicate == null
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            OutlinedTextField(
                                value = path.label,
                                onValueChange = { label ->
                                    onUpdateRouteDraft(route.copy(paths = route.paths.toMutableList().also {
                                        it[index] = path.copy(label = label.take(80))
                                    }))
                                },
                                label = { PathNameLabel(isOtherwise).renderLabel() },
                                enabled = !readOnly,
                                singleLine = true,
                                modifier = Modifier.fillMaxWidth(),
                            )
                            path.predicate?.let { group ->
                                Text(
                                    "${group.clauses.size} condition(s), ${group.combinator.name.lowercase()} must hold",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            val output = ControlOutputRef.RoutePathOutput(route.id, path.id)
                            ConnectionTargets(workflow, output, readOnly, onRemoveControlConnection) { workerId ->
                                onConnectRoutePathToWorker(route.id, path.id, workerId)
                            }
                        }
                    }
                }
                if (!readOnly && route.paths.isNotEmpty()) {
                    item { with(AddPathButton(route, onUpdateRouteDraft)) { composeItem() } }
                }
                draft?.routePreview?.let { preview ->
                    item { RoutePreviewSection(route, preview) }
                }
                item { RouteDetailActions(draft, onPreviewRoute, readOnly, onSaveRoute).renderActions(this) }
                if (!readOnly) {
                    item {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedButton(onClick = { onAssignControlRunStart(route.id) }) { Text("Start runs here") }
                            TextButton(onClick = { onDeleteRoute(route.id, false) }) { Text("Delete route") }
                        }
                    }
                }
            }

            is WorkflowControl.Join -> {
                val route = workflow.controls.firstOrNull { it.id == control.routeId } as? WorkflowControl.Route
                item { Text("Join", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.headlineSmall) }
                item { JoinReadOnlyNoteItem(manifest, isRunning).renderNote(this) }
                runState?.let { state -> item { with(RunStatusSurface(state)) { content() } } }
                item { with(RouteNoteContent(route)) { content() } }
                item {
                    Text("Continue with", style = MaterialTheme.typography.labelLarge)
                    ConnectionTargets(workflow, ControlOutputRef.JoinOutput(control.id), readOnly, onRemoveControlConnection) { workerId ->
                        onConnectJoinToWorker(control.id, workerId)
                    }
                }
                val groups = workflow.exclusiveInputGroups.filter { it.joinId == control.id }
                if (groups.isNotEmpty()) {
                    item {
                        Text("Path alternatives", style = MaterialTheme.typography.labelLarge)
                        groups.forEach { group ->
                            val worker = workflow.workers.firstOrNull { it.id == group.targetWorkerId }
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    "${group.sources.size} outputs feed ${worker?.effectiveDisplayName ?: group.targetWorkerId} · ${group.targetInputPortId}",
                                    modifier = Modifier.weight(1f),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                if (!readOnly) {
                                    TextButton(onClick = { onRemoveExclusiveInputGroup(group.id) }) { Text("Remove") }
                                }
                            }
                        }
                    }
                }
                val proposals = if (readOnly || route == null) emptyList() else {
                    ExclusiveGroupPlanner(registry).planGroups(workflow, route.id).filter { it.joinId == control.id }
                }
                if (proposals.isNotEmpty()) {
                    item { JoinAlternativePathsItem(proposals, workflow, onCreateExclusiveInputGroup, registry).renderContent(this) }
                }
            }

            null -> item {
                Text("This flow control is not in the workflow.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/** The route's decision source and a menu of the worker outputs and pinned artifacts to decide on. */
@Composable
private fun DecisionSourcePicker(
    workflow: Workflow,
    registry: WorkerTypeRegistry,
    pinnedArtifacts: List<PinnedArtifact>,
    route: WorkflowControl.Route,
    readOnly: Boolean,
    onUpdateRouteDraft: (WorkflowControl.Route) -> Unit,
) {
    val workerOutputs = workflow.workers.flatMap { worker ->
        registry.find(worker.workerTypeId)?.schema?.effectiveOutputPorts().orEmpty().map { port ->
            "${worker.effectiveDisplayName} · ${port.label}" to
                RouteDecisionSource.WorkerOutput(OutputPortRef(worker.id, port.id))
        }
    }
    val pinned = pinnedArtifacts.map { artifact ->
        (artifact.label ?: artifact.outputPortId) to RouteDecisionSource.PinnedArtifact(artifact.toRef())
    }
    val current = (workerOutputs + pinned).firstOrNull { it.second == route.decisionSource }?.first
        ?: when (val source = route.decisionSource) {
            is RouteDecisionSource.ProjectPath -> source.projectRelativePath
            else -> "Choose a source"
        }
    val expanded: MutableState<Boolean> = remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Decide on", style = MaterialTheme.typography.labelLarge)
        Box {
            OutlinedButton(onClick = { expanded.value = true }, enabled = !readOnly) { Text(current) }
            DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
                with(RouteSourceMenuItems(workerOutputs, pinned, onUpdateRouteDraft, route, expanded)) { DropdownItems() }
            }
        }
    }
}

/**
 * A route can decide on a file or folder of the project: picked through the panel's pickers and
 * stored relative to [projectPath]; a path outside the project is not taken.
 */
@Composable
private fun ProjectPathSource(
    route: WorkflowControl.Route,
    projectPath: String?,
    readOnly: Boolean,
    onSelectFile: (((String) -> Unit) -> Unit)?,
    onSelectFolder: (((String) -> Unit) -> Unit)?,
    onOpenPath: (String) -> Unit,
    onUpdateRouteDraft: (WorkflowControl.Route) -> Unit,
) {
    val root = projectPath?.let { File(it).absoluteFile } ?: return
    fun choose(kind: ArtifactKind): (String) -> Unit = { picked ->
        val file = root.toPath().resolve(picked).normalize().toFile()
        if (file.toPath().startsWith(root.toPath())) {
            val relative = root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/')
            onUpdateRouteDraft(route.copy(decisionSource = RouteDecisionSource.ProjectPath(relative, kind)))
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        if (!readOnly && onSelectFile != null) {
            TextButton(onClick = { onSelectFile(choose(ArtifactKind.FILE)) }) { Text("Project file…") }
        }
        if (!readOnly && onSelectFolder != null) {
            TextButton(onClick = { onSelectFolder(choose(ArtifactKind.FOLDER)) }) { Text("Project folder…") }
        }
        (route.decisionSource as? RouteDecisionSource.ProjectPath)?.let { source ->
            TextButton(onClick = { onOpenPath(File(root, source.projectRelativePath).path) }) { Text("Open") }
        }
    }
}

/** The workers a control output leads to, each with a disconnect button, and a menu to add one. */
@Composable
private fun ConnectionTargets(
    workflow: Workflow,
    output: ControlOutputRef,
    readOnly: Boolean,
    onDisconnect: (String) -> Unit,
    onConnect: (String) -> Unit,
) {
    val connections: List<WorkflowControlConnection> = workflow.controlConnections.filter { it.from == output }
    val connectedIds = connections.mapNotNull { (it.to as? WorkflowNodeRef.Worker)?.workerId }.toSet()
    connections.forEach { connection ->
        val label = when (val target = connection.to) {
            is WorkflowNodeRef.Worker -> workflow.workers.firstOrNull { it.id == target.workerId }?.effectiveDisplayName ?: target.workerId
            is WorkflowNodeRef.Control -> workflow.controls.firstOrNull { it.id == target.controlId }?.name ?: target.controlId
        }
        ConnectionTargetRow(label, readOnly, onDisconnect, connection).Content()
    }
    if (!readOnly) {
        val expanded = remember { mutableStateOf(false) }
        Box {
            TextButton(onClick = { expanded.value = true }) { Text("Connect to worker") }
            DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
                with(WorkerDropdownContent(workflow, connectedIds, onConnect, expanded)) { content() }
            }
        }
    }
}

/** The last preview of a route draft: the path it would take, or why it could not decide. */
@Composable
internal fun RoutePreviewSection(route: WorkflowControl.Route, preview: RoutePreview?) {
    if (preview == null) return
    val text = when (val outcome = preview.evaluation) {
        is PathOutcome.Selected -> {
            val path = route.paths.firstOrNull { it.id == outcome.selectedPathId }
            "Preview: takes \"${path?.label ?: outcome.selectedPathId}\""
        }
        null -> "Preview: " + (preview.safeDetail ?: preview.sourceFailureCode ?: "no decision")
        else -> "Preview: " + (preview.safeDetail ?: outcome.toString())
    }
    Text(text, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.testTag("flow_control_preview_result"))
}
