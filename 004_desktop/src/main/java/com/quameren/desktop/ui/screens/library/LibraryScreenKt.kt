package com.quameren.desktop.ui.screens.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quameren.desktop.domain.catalog.ImportSummary
import com.quameren.desktop.ui.navigation.tooltipTextButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.quameren.desktop.analytics.LibraryState
import com.quameren.desktop.domain.catalog.CatalogSnapshot
import com.quameren.desktop.domain.catalog.CatalogUseCase
import com.quameren.desktop.domain.catalog.ControlReadiness
import com.quameren.desktop.domain.catalog.LoadedPluginRegistry
import com.quameren.desktop.domain.catalog.WorkerCategory
import com.quameren.desktop.domain.models.builder.RouteKind
import com.quameren.desktop.domain.models.builder.WorkflowTemplate
import com.quameren.desktop.ui.navigation.ScreenTopBar
import com.quameren.desktop.ui.screens.workerlibrary.WorkerItem
import com.quameren.desktop.workerplugins.models.LoadedWorkerPlugin
import com.quameren.desktop.workerplugins.packages.IndexedWorkerPluginPackage
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Lists what a newly added workflow still needs before it can run.
@Composable
private fun WorkflowSetupChecklistDialog(workflowName: String, checklist: ImportSummary, onDismiss: () -> Unit, onBackToWorkflow: (() -> Unit)?) {
    // With no back-navigation handler there is only a Close button and no dismiss button;
    // otherwise the dialog offers both going to the workflow and staying.
    AlertDialog(onDismiss, confirmButton = {
        if (onBackToWorkflow != null) tooltipTextButton(onClick = onBackToWorkflow, tooltip = "Go to the workflow you just added", text = { Text("Go to workflow") })
        else tooltipTextButton(onClick = onDismiss, tooltip = "Close this checklist", text = { Text("Close") })
    }, dismissButton = {
        if (onBackToWorkflow != null) tooltipTextButton(onClick = onDismiss, tooltip = "Close this checklist and stay in the Library", text = { Text("Stay in Library") })
    }, title = { Text("\u201c$workflowName\u201d added") }, text = {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Each section is hidden when its list is empty.
            if (checklist.workers.isNotEmpty()) {
                Text("Workers", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                checklist.workers.forEach { worker ->
                    Text("\u2022 ${worker.name} v${worker.version} \u2014 ${worker.summary}", style = MaterialTheme.typography.bodySmall)
                }
            }
            if (checklist.beforeRunning.isNotEmpty()) {
                Text("Before running", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                // A blank label falls back to the parameter path joined with dots, so a path of
                // "input" and "dir" shows as "input.dir".
                checklist.beforeRunning.forEach { req ->
                    val what = req.label.ifBlank { req.paramPath.joinToString(".") }
                    Text("• Enter $what (worker ${req.worker})", style = MaterialTheme.typography.bodySmall)
                }
            }
            // A null samples value hides this section entirely.
            checklist.samples?.let { sname ->
                Text("Samples", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                Text("Copied into $sname — the workflow runs on them out of the box; rebind to your real data afterwards.", style = MaterialTheme.typography.bodySmall)
            }
            if (checklist.notes.isNotEmpty()) {
                Text("Notes", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                checklist.notes.forEach { note -> Text("• $note", style = MaterialTheme.typography.bodySmall) }
            }
            // Shown only when every section above is hidden, so this condition must mirror those
            // four checks; a new section needs adding here too.
            if (checklist.workers.isEmpty() && checklist.beforeRunning.isEmpty() && checklist.samples == null && checklist.notes.isEmpty()) {
                Text("No further setup needed — the workflow is ready to run.", style = MaterialTheme.typography.bodySmall)
            }
        }
    })
}

/**
 * The subtitle and the back description both switch on addTargetName. With null the screen reads
 * as plain browsing, and with a name it reads as adding to that target.
 */
@Composable
private fun LibraryHeader(addTargetName: String?, onNavigateBack: () -> Unit) {
    ScreenTopBar(
        title = "Library",
        subtitle = addTargetName?.let { "Adding to “$it”" } ?: "Browse and manage your workers",
        onBack = onNavigateBack,
        backContentDescription = addTargetName?.let { "Back to “$it”" } ?: "Leave the Library",
    )
}

private fun noOp() = Unit

private fun discardMessage(message: String) = Unit

/**
 * The snackbar is launched in its own coroutine because showSnackbar suspends until the snackbar
 * is dismissed. Without this, callers would wait for the user before continuing.
 */
private fun showSnackbar(scope: CoroutineScope, snackbarHostState: SnackbarHostState, message: String) {
    scope.launch { snackbarHostState.showSnackbar(message) }
}

/**
 * Copies the package into the library. The count goes up by one only when the copy succeeds, and a
 * failure leaves it unchanged.
 */
private fun importPackage(
    scope: CoroutineScope,
    manager: WorkerPluginPackageManager,
    pendingCount: MutableState<Int>,
    snackbarHostState: SnackbarHostState,
    file: File,
) {
    scope.launch {
        try {
            val indexed = manager.copyPackageIntoLibrary(file)
            setCountValue(pendingCount, getCountValue(pendingCount) + 1)
            // This line is reached only after the copy returned, so the name shown comes from the
            // manifest of the indexed package.
            showSnackbar(scope, snackbarHostState, "Imported: ${indexed.manifest.displayName}")
        } catch (error: Exception) {
            // A failing copy shows the exception's own message. The fixed fallback is used only
            // when that message is null.
            showSnackbar(
                scope,
                snackbarHostState,
                error.message ?: "Couldn't import the worker package.",
            )
        }
    }
}

/**
 * Inspects the file before importing it. If versions would be dropped, the file is stored as a
 * conflict and nothing is imported yet. Otherwise the import starts right away.
 */
private fun inspectAndImport(
    scope: CoroutineScope,
    manager: WorkerPluginPackageManager,
    conflict: MutableState<DroppedVersionsConflict?>,
    pendingCount: MutableState<Int>,
    snackbarHostState: SnackbarHostState,
    file: File,
) {
    scope.launch {
        try {
            val inspection = manager.inspectImport(file)
            // Dropping versions needs the user's confirmation before the import goes ahead.
            if (inspection.droppedVersions.isNotEmpty()) {
                setConflict(
                    conflict,
                    DroppedVersionsConflict(
                        sourceFile = file,
                        displayName = inspection.displayName,
                        droppedVersions = inspection.droppedVersions,
                    ),
                )
            } else {
                // importPackage launches its own coroutine and catches its own errors. This catch
                // therefore covers only failures of inspectImport.
                importPackage(scope, manager, pendingCount, snackbarHostState, file)
            }
        } catch (error: Exception) {
            showSnackbar(
                scope,
                snackbarHostState,
                error.message ?: "Couldn't import the worker package.",
            )
        }
    }
}

private fun setCountValue(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun getCountValue(state: MutableState<Int>): Int {
    return state.value
}

private fun getPendingCount(state: MutableState<Int>): Int {
    return state.value
}

private fun setPendingCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun getConflict(state: MutableState<DroppedVersionsConflict?>): DroppedVersionsConflict? {
    return state.value
}

private fun setConflict(
    state: MutableState<DroppedVersionsConflict?>,
    value: DroppedVersionsConflict?,
) {
    state.value = value
}

private fun getIndexedPackages(
    state: State<List<IndexedWorkerPluginPackage>>,
): List<IndexedWorkerPluginPackage> {
    return state.value
}

private fun getWorkflowItems(state: State<List<WorkerItem>>): List<WorkerItem> {
    return state.value
}

private fun getLoadedPlugins(
    state: State<Map<String, LoadedWorkerPlugin>>,
): Map<String, LoadedWorkerPlugin> {
    return state.value
}

private fun readSelectedTemplate(state: MutableState<CatalogSnapshot?>): CatalogSnapshot? {
    return state.value
}

private fun setSelectedTemplate(
    state: MutableState<CatalogSnapshot?>,
    value: CatalogSnapshot?,
) {
    state.value = value
}

private fun getLongValue(state: State<Long>): Long {
    return state.value
}

private fun discardBuilderItem(item: RouteKind) = Unit

private fun discardTemplate(template: WorkflowTemplate) = Unit

private fun isFlagSet(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getPendingSelection(
    state: MutableState<Pair<String, ControlReadiness>?>,
): Pair<String, ControlReadiness>? {
    return state.value
}

private fun setPendingSelection(
    state: MutableState<Pair<String, ControlReadiness>?>,
    value: Pair<String, ControlReadiness>?,
) {
    state.value = value
}

private fun clearTemplate(state: MutableState<DroppedVersionsConflict?>) {
    state.value = null
}

private fun clearSelection(state: MutableState<Pair<String, ControlReadiness>?>) {
    state.value = null
}

/**
 * The selection is cleared before onBack runs, so the previous screen never sees a stale pending
 * selection.
 */
private fun dismissSelection(
    onBack: () -> Unit,
    state: MutableState<Pair<String, ControlReadiness>?>,
) {
    state.value = null
    onBack()
}

private fun onPackageAdded(
    onAddPackageToWorkflow: ((String, String) -> Unit)?,
    canAddPackageToWorkflow: Boolean,
    addedKeys: SnapshotStateList<Any>,
    scope: CoroutineScope,
    snackbarScope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    libraryState: LibraryState,
    importCount: MutableState<Int>,
    pendingTemplate: MutableState<CatalogSnapshot?>,
    scannedPackages: MutableState<List<WorkerItem>>,
    registry: LoadedPluginRegistry,
) {
    // Both a callback and permission to add are required. If either is missing, nothing is
    // launched and the user is only told to open a workflow.
    if (onAddPackageToWorkflow != null && canAddPackageToWorkflow) {
        // The key guards against adding the same package twice while a job is running.
        if (!addedKeys.contains(registry.key())) {
            // The key is added before the job is launched. A second call made before the job
            // finishes therefore sees the key and does nothing. The job receives addedKeys as
            // well.
            addedKeys.add(registry.key())
            scope.launch(
                block = PackageAddedJob(
                    libraryState = libraryState,
                    registry = registry,
                    onAddPackageToWorkflow = onAddPackageToWorkflow,
                    addedKeys = addedKeys,
                    importCount = importCount,
                    pendingTemplate = pendingTemplate,
                    scannedPackages = scannedPackages,
                    scope = snackbarScope,
                    snackbarHostState = snackbarHostState,
                ),
            )
        }
    } else {
        showSnackbar(
            scope = snackbarScope,
            snackbarHostState = snackbarHostState,
            message = "Open a workflow to add this workflow package.",
        )
    }
}

private fun onWorkflowAdded(
    addedKeys: SnapshotStateList<Any>,
    scope: CoroutineScope,
    libraryState: LibraryState,
    catalogUseCase: CatalogUseCase,
    snackbarScope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    importCount: MutableState<Int>,
    pendingTemplate: MutableState<CatalogSnapshot?>,
    category: WorkerCategory,
) {
    // This applies the same duplicate guard as onPackageAdded, keyed by the category. Unlike
    // package adds, there is no callback or permission check here.
    if (!addedKeys.contains(category.key())) {
        addedKeys.add(category.key())
        scope.launch(
            block = WorkflowAddedJob(
                libraryState = libraryState,
                category = category,
                catalogUseCase = catalogUseCase,
                addedKeys = addedKeys,
                scope = snackbarScope,
                snackbarHostState = snackbarHostState,
                importCount = importCount,
                pendingTemplate = pendingTemplate,
            ),
        )
    }
}
