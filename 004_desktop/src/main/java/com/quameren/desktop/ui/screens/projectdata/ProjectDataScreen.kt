package com.quameren.desktop.ui.screens.projectdata

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quameren.desktop.datastore.DatastoreOwnerResetPreview
import com.quameren.desktop.datastore.DatastorePage
import com.quameren.desktop.datastore.DatastoreTableSchema
import com.quameren.desktop.domain.repository.ProjectRepository
import com.quameren.desktop.ui.navigation.RefreshProjectDataCoroutine
import com.quameren.desktop.ui.navigation.ProjectDataMessageDelayCoroutine
import com.quameren.desktop.ui.navigation.WorkspaceViewModelAddRef
import com.quameren.desktop.ui.navigation.WorkspaceViewModelCancelRef
import com.quameren.desktop.ui.navigation.WorkspaceViewModelClearRef
import com.quameren.desktop.ui.navigation.WorkspaceViewModelDismissRef
import com.quameren.desktop.ui.navigation.WorkspaceViewModelOpenArtifactRef
import com.quameren.desktop.ui.navigation.WorkspaceViewModelOpenRef
import com.quameren.desktop.ui.navigation.WorkspaceViewModelRef
import com.quameren.desktop.ui.navigation.WorkspaceViewModelRemoveRef
import com.quameren.desktop.ui.navigation.WorkspaceViewModelSaveRef
import com.quameren.desktop.ui.navigation.WorkspaceViewModelSelectRef
import com.quameren.desktop.ui.navigation.WorkspaceViewModelSelectedDeleteRef
import com.quameren.desktop.ui.navigation.WorkspaceViewModelSetBusyRef
import com.quameren.desktop.ui.navigation.WorkspaceViewModelSetWorkflowRef
import com.quameren.desktop.ui.navigation.WorkspaceViewModelStopRef
import com.quameren.desktop.ui.screens.builder.PanelMode
import com.quameren.desktop.ui.screens.builder.ProjectDataState
import com.quameren.desktop.ui.screens.builder.WorkflowManagerViewModel
import com.quameren.desktop.ui.screens.workflow.TableView
import org.koin.compose.koinInject

/**
 * The Project DB route: the open project's tables grouped by owning worker (platform tables on
 * request), and the selected table's rows, schema or changes. Cells cannot be edited; the top bar
 * refreshes, checks integrity, backs up the file, exports the table to CSV and previews an owner
 * reset.
 */
@Composable
fun ProjectDataScreen(
    viewModel: WorkflowManagerViewModel = koinInject(),
    projectRepository: ProjectRepository = koinInject(),
) {
    val state by viewModel.screenState.collectAsState()
    val builderState by viewModel.summaryState.collectAsState()
    // The screen shows the project that is open in the app; the workflow manager follows it.
    LaunchedEffect(Unit) {
        val project = projectRepository.getCurrentProject()
        if (project != null && project.id != viewModel.summaryState.value.currentProject?.id) {
            viewModel.loadProject(project)
        } else {
            RefreshProjectDataCoroutine(viewModel)
        }
    }
    // A receipt shows for a short while after each finished operation.
    val shownReceipt = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(state.receipt) {
        shownReceipt.value = state.receipt
        if (state.receipt != null) ProjectDataMessageDelayCoroutine(shownReceipt)
    }

    Column(Modifier.fillMaxSize()) {
        ProjectDataTopBar(viewModel, state, builderState.currentProject?.name)
        state.busy?.let { busy ->
            LinearProgressIndicator(Modifier.fillMaxWidth())
            Text(busy, Modifier.padding(horizontal = 12.dp), style = MaterialTheme.typography.labelSmall)
        }
        state.message?.let { message -> ProjectDataMessage(viewModel, message, state.recovery) }
        shownReceipt.value?.let { receipt ->
            Text(receipt, Modifier.padding(horizontal = 12.dp, vertical = 4.dp), style = MaterialTheme.typography.bodySmall)
        }
        HorizontalDivider()
        if (builderState.currentProject == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Open a project to inspect its Project DB.")
            }
            return@Column
        }
        Row(Modifier.fillMaxSize()) {
            ProjectDataSidebar(viewModel, state, Modifier.width(260.dp).fillMaxHeight())
            VerticalDivider()
            ProjectDataTablePane(viewModel, state, Modifier.weight(1f).fillMaxHeight())
        }
    }
    if (state.resetPreview != null || state.resetPreviewLoading) {
        OwnerResetDialog(viewModel, state.resetPreview)
    }
}

@Composable
private fun ProjectDataTopBar(viewModel: WorkflowManagerViewModel, state: ProjectDataState, projectName: String?) {
    val summary = state.summary
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text("Project DB" + (projectName?.let { " — $it" } ?: ""), style = MaterialTheme.typography.titleMedium)
            Text(
                if (summary.initialized) {
                    "${summary.tableCount} table(s) · ${formatBytes(summary.databaseBytes)} · integrity ${summary.integrityStatus}" +
                        (summary.latestVerifiedBackupAt?.let { " · last verified backup ${formatDateTime(it)}" } ?: "")
                } else {
                    "No Project DB yet: a worker creates it on its first write."
                },
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            summary.readOnlyReason?.let { reason ->
                Text("Read-only: $reason", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error)
            }
        }
        TextButton(onClick = WorkspaceViewModelRef(viewModel), enabled = !state.tablesLoading, content = ProjectDataComposables.refreshIcon)
        OutlinedButton(onClick = WorkspaceViewModelStopRef(viewModel), enabled = state.busy == null && summary.initialized, content = ProjectDataComposables.checkIntegrityLabel)
        OutlinedButton(onClick = viewModel::chooseProjectDbBackup, enabled = state.busy == null && summary.initialized) {
            Text("Back up…")
        }
        OutlinedButton(onClick = viewModel::chooseProjectDbTableExport, enabled = state.busy == null && state.selectedTable != null) {
            Text("Export CSV…")
        }
        val resetOwner = viewModel.projectDataResetTarget()?.owner
        OutlinedButton(
            onClick = { resetOwner?.let(WorkspaceViewModelRemoveRef(viewModel)) },
            enabled = state.busy == null && resetOwner != null,
        ) {
            Text("Reset owner…")
        }
    }
}

@Composable
private fun ProjectDataMessage(viewModel: WorkflowManagerViewModel, message: String, recovery: List<String>) {
    Surface(color = MaterialTheme.colorScheme.errorContainer, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                Text(message, style = MaterialTheme.typography.bodySmall)
                recovery.forEachIndexed { index, step ->
                    Text("${index + 1}. $step", style = MaterialTheme.typography.labelSmall)
                }
            }
            TextButton(onClick = WorkspaceViewModelClearRef(viewModel), content = ProjectDataComposables.dismissLabel)
        }
    }
}

@Composable
private fun ProjectDataSidebar(viewModel: WorkflowManagerViewModel, state: ProjectDataState, modifier: Modifier) {
    val onSelect = remember(viewModel) { WorkspaceViewModelSelectRef(viewModel) }
    val onFilter = remember(viewModel) { WorkspaceViewModelSetWorkflowRef(viewModel) }
    Column(modifier) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(state.ownerFilter?.let { "Owner: $it" } ?: "All owners", Modifier.weight(1f), style = MaterialTheme.typography.labelMedium)
            if (state.ownerFilter != null) {
                TextButton(onClick = { onFilter(null) }) { Text("Show all", style = MaterialTheme.typography.labelSmall) }
            }
        }
        TextButton(onClick = { WorkspaceViewModelSetBusyRef(viewModel)(!state.showPlatformTables) }) {
            MetadataToggleLabel(state).renderMetadataLabel(this)
        }
        if (state.tablesLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        LazyColumn(Modifier.weight(1f)) {
            state.filteredTablesByOwner.forEach { (owner, tables) ->
                item(key = "owner-$owner") {
                    // Clicking an owner shows only that owner's tables.
                    Text(
                        owner.ifEmpty { "Unowned" },
                        Modifier.fillMaxWidth().clickable { onFilter(owner) }.padding(start = 8.dp, top = 8.dp, bottom = 2.dp),
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                items(count = tables.size, key = { "table-$owner-${tables[it].name}" }, contentType = ListItemAccessor(NullMapper, tables)) { index ->
                    TableItemContent(tables, state, onSelect).renderItem(this, index)
                }
            }
            if (state.showPlatformTables && state.platformTables.isNotEmpty()) {
                item(key = "platform") {
                    Text(
                        "Platform metadata",
                        Modifier.padding(start = 8.dp, top = 8.dp, bottom = 2.dp),
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                items(state.platformTables, key = { "platform-${it.name}" }) { table ->
                    TableListItem(table, table.name == state.selectedTable, SelectTableAction({ name -> name?.let(onSelect) }, table))
                }
            }
            if (!state.tablesLoading && state.tablesByOwner.isEmpty() && state.summary.initialized) {
                item { Text("No worker tables.", Modifier.padding(8.dp), style = MaterialTheme.typography.bodySmall) }
            }
        }
    }
}

@Composable
private fun ProjectDataTablePane(viewModel: WorkflowManagerViewModel, state: ProjectDataState, modifier: Modifier) {
    val table = state.selectedTable
    Column(modifier) {
        if (table == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("Select a table.") }
            return@Column
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(table, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall, fontFamily = FontFamily.Monospace)
            when {
                state.rowCountLoading -> Text("Counting…", style = MaterialTheme.typography.labelSmall)
                state.rowCount != null -> Text("${state.rowCount} row(s)", style = MaterialTheme.typography.labelSmall)
                else -> TextButton(onClick = WorkspaceViewModelSelectedDeleteRef(viewModel)) {
                    Text("Count rows", style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        val onTab = remember(viewModel) { WorkspaceViewModelAddRef(viewModel) }
        TabRow(selectedTabIndex = state.mode.ordinal) {
            PanelMode.entries.forEach { mode ->
                Tab(selected = state.mode == mode, onClick = { onTab(mode) }, text = { CapitalizedLabel(TableView.valueOf(mode.name)).renderLabel() })
            }
        }
        if (state.pageLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        Box(Modifier.weight(1f).fillMaxWidth().padding(8.dp)) {
            when (state.mode) {
                PanelMode.ROWS -> state.page?.let { RowsView(viewModel, it) }
                PanelMode.SCHEMA -> state.schema?.let { SchemaView(it) }
                PanelMode.CHANGES -> ChangesView(viewModel, state)
            }
        }
    }
}

@Composable
private fun RowsView(viewModel: WorkflowManagerViewModel, page: DatastorePage) {
    Column(Modifier.fillMaxSize()) {
        val scroll = rememberScrollState()
        LazyColumn(Modifier.weight(1f).horizontalScroll(scroll)) {
            item {
                Row {
                    page.columns.forEach { column ->
                        Text(column.name, Modifier.width(CELL_WIDTH).padding(4.dp), style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold, maxLines = 1)
                    }
                }
                HorizontalDivider()
            }
            items(page.rows) { row ->
                Row {
                    for (index in 0 until row.size) {
                        Text(
                            cellText(row[index]),
                            Modifier.width(CELL_WIDTH).padding(4.dp),
                            style = MaterialTheme.typography.bodySmall,
                            fontFamily = FontFamily.Monospace,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
            if (page.rows.isEmpty()) item { Text("No rows.", style = MaterialTheme.typography.bodySmall) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = WorkspaceViewModelSaveRef(viewModel), enabled = page.previousCursor != null, content = ProjectDataComposables.previousPageIcon)
            IconButton(onClick = WorkspaceViewModelDismissRef(viewModel), enabled = page.nextCursor != null) {
                Icon(Icons.Filled.ChevronRight, contentDescription = "Next page")
            }
            Text("${page.rows.size} row(s) on this page", style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
private fun SchemaView(schema: DatastoreTableSchema) {
    val foreignKeys = remember(schema) { SchemaRowText(schema) }
    val migrations = remember(schema) { IndexRowContent(schema) }
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        item {
            Text(
                "Owner: ${schema.owner ?: "none"}" +
                    (if (schema.primaryKey.isEmpty()) "" else " · primary key (${schema.primaryKey.joinToString()})") +
                    (if (schema.withoutRowid) " · WITHOUT ROWID" else ""),
                style = MaterialTheme.typography.labelSmall,
            )
            sectionHeader("Columns")
        }
        items(schema.columns) { column ->
            Text(
                buildString {
                    append(column.name)
                    column.declaredType?.let { append(' ').append(it) }
                    if (column.notNull) append(" NOT NULL")
                    column.defaultValue?.let { append(" DEFAULT ").append(it) }
                    column.primaryKeyPosition?.takeIf { it > 0 }?.let { append(" · pk ").append(it) }
                },
                style = MaterialTheme.typography.labelSmall,
                fontFamily = FontFamily.Monospace,
            )
        }
        item(content = ProjectDataComposables.indexesHeader)
        items(schema.indexes) { index ->
            Text(
                "${index.name}${if (index.unique) " UNIQUE" else ""} (${index.columns.joinToString()})${if (index.partial) " partial" else ""}",
                style = MaterialTheme.typography.labelSmall,
                fontFamily = FontFamily.Monospace,
            )
        }
        item(content = ProjectDataComposables.foreignKeysHeader)
        items(schema.foreignKeys.size) { index -> foreignKeys.renderItem(this, index) }
        item { sectionHeader("Migrations") }
        items(schema.appliedMigrations.size) { index -> migrations.renderItem(this, index) }
    }
}

@Composable
private fun ChangesView(viewModel: WorkflowManagerViewModel, state: ProjectDataState) {
    val openFolder = remember(viewModel) { WorkspaceViewModelOpenRef(viewModel) }
    val openReceipt = remember(viewModel) { WorkspaceViewModelOpenArtifactRef(viewModel) }
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (state.recentWorkflows.isNotEmpty()) {
            item { sectionHeader("Recent workflows") }
            items(state.recentWorkflows) { recent ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${recent.workflowName} · run ${recent.runId} · ${formatDateTime(recent.at)}", Modifier.weight(1f), style = MaterialTheme.typography.labelSmall)
                    TextButton(onClick = { openFolder(recent.runFolder.path) }, content = ProjectDataComposables.runFolderLabel)
                }
            }
            item { sectionHeader("Changes") }
        }
        items(state.changes) { change ->
            Column {
                Text(
                    "${formatDateTime(change.at)} · ${change.operation} · ${change.status}" +
                        (change.rowsAffected?.let { " · $it row(s)" } ?: "") +
                        (change.errorCode?.let { " · $it" } ?: ""),
                    style = MaterialTheme.typography.bodySmall,
                )
                Text("${change.actorKind} ${change.actorKey}", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                state.changeEvidence[change.journalId]?.let { evidence ->
                    Row {
                        TextButton(onClick = { openFolder(evidence.runFolder.path) }, content = ProjectDataComposables.runFolderLabel)
                        evidence.receipt?.let { receipt ->
                            TextButton(onClick = { openReceipt(receipt.path) }, content = ProjectDataComposables.receiptLabel)
                        }
                    }
                }
            }
        }
        if (state.changes.isEmpty()) item { Text("No recorded changes.", style = MaterialTheme.typography.bodySmall) }
    }
}

@Composable
private fun OwnerResetDialog(viewModel: WorkflowManagerViewModel, preview: DatastoreOwnerResetPreview?) {
    val confirmation = remember(preview?.owner) { mutableStateOf("") }
    val onDismiss = remember(viewModel) { WorkspaceViewModelCancelRef(viewModel) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(preview?.let { "Reset ${it.owner}" } ?: "Preparing owner reset…") },
        text = {
            if (preview == null) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        "Drops ${preview.tables.size} table(s) with ${preview.totalRowCount} row(s). A recovery snapshot is written first; " +
                            "the next run of ${preview.owner} rebuilds its schema.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    preview.tables.forEach { table ->
                        Text("${table.name}: ${table.rowCount?.let { "$it row(s)" } ?: "not counted"}", style = MaterialTheme.typography.labelSmall, fontFamily = FontFamily.Monospace)
                    }
                    preview.blockers.forEach { blocker ->
                        Text(
                            "Blocked: ${blocker.dependentTable} references ${blocker.referencedTable}",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                    Spacer(Modifier.width(4.dp))
                    OutlinedTextField(
                        value = confirmation.value,
                        onValueChange = { confirmation.value = it },
                        label = { Text("Type ${preview.owner} to confirm") },
                        singleLine = true,
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { viewModel.applyProjectDataOwnerReset(confirmation.value) },
                enabled = preview != null && !preview.hasBlockers && confirmation.value == preview.owner,
                content = ProjectDataComposables.resetDeleteLabel,
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { with(CancelLabel) { renderLabel() } }
        },
    )
}

private val CELL_WIDTH = 160.dp

/** One value of a row as the grid shows it; BLOBs show their size only. */
private fun cellText(value: Any?): String = when (value) {
    null -> "NULL"
    is ByteArray -> "BLOB (${value.size} bytes)"
    else -> value.toString()
}

private fun formatBytes(bytes: Long): String = when {
    bytes >= 1L shl 20 -> "%.1f MB".format(bytes / (1024.0 * 1024.0))
    bytes >= 1L shl 10 -> "%.1f KB".format(bytes / 1024.0)
    else -> "$bytes B"
}
