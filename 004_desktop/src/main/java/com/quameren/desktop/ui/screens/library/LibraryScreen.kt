/*
 * Builds the Library screen, which shows installed worker packages, saved templates and the
 * Marketplace catalog in one WorkerLibraryContent and turns the user's actions into canvas
 * callbacks, package imports and deletes, catalog installs and analytics events. Two integer
 * counters, importRevision and catalogRefresh, are shared by every action that changes the
 * library; bumping the first re-lists installed packages and bumping the second reloads the
 * catalog. Lists of in-flight plugin and flow ids stop the same listing from being installed twice
 * at once. An import first inspects the file, then either parks it in pendingReplace for the
 * confirmation dialog or goes straight to replacePackage, which copies it into the library and
 * bumps the import counter. A finished workflow add fills pendingWorkflowAdded, which shows the
 * setup checklist dialog.
 */
package com.quameren.desktop.ui.screens.library

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.analytics.fileAttributes
import com.quameren.desktop.data.marketplace.CatalogWorkflowEntry
import com.quameren.desktop.domain.marketplace.MarketplaceListingsResult
import com.quameren.desktop.domain.marketplace.PluginInstaller
import com.quameren.desktop.domain.marketplace.CatalogStore
import com.quameren.desktop.domain.marketplace.WorkflowSetupChecklist
import com.quameren.desktop.domain.marketplace.MarketplaceListing
import com.quameren.desktop.domain.marketplace.InstallStatus
import com.quameren.desktop.domain.marketplace.MarketplaceWorkflowListing
import com.quameren.desktop.domain.marketplace.WorkflowInstallOutcome
import com.quameren.desktop.domain.models.builder.WorkerTemplate
import com.quameren.desktop.domain.models.builder.WorkflowTemplate
import com.quameren.desktop.domain.workerplugin.DuplicateWorkerUseCase
import com.quameren.desktop.domain.workerplugin.WorkerPluginSourceManager
import com.quameren.desktop.ui.screens.builder.addtocanvas.LibraryTab
import com.quameren.desktop.ui.screens.builder.addtocanvas.PickerWorker
import com.quameren.desktop.ui.screens.builder.addtocanvas.WorkerLibraryContent
import com.quameren.desktop.ui.screens.builder.addtocanvas.toPickerCard
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import com.quameren.desktop.workerplugins.packages.IndexedWorkerPluginPackage
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import com.quameren.desktop.workerplugins.packages.inspectImport
import java.util.Locale
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.compose.koinInject
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.text.font.FontWeight
import com.quameren.desktop.ui.navigation.TooltipTextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.quameren.desktop.ui.screens.builder.canvas.ControlReadiness
import com.quameren.desktop.domain.models.builder.RouteKind
import com.quameren.desktop.ui.navigation.IpekTopBar
import com.quameren.desktop.workerplugins.models.LoadedWorkerPlugin
import java.io.File

/**
 * Every action that targets the canvas is gated by canAddToCanvas; when it is false the action
 * shows a snackbar telling the user to open a workflow instead. Managers, the tracker, the catalog
 * store and the installer default to Koin injection.
 */
@Composable
fun LibraryScreen(
    templates: List<WorkerTemplate>,
    canAddToCanvas: Boolean,
    addTargetName: String?,
    onAddWorkerToCanvas: (String, String) -> Unit,
    onAddWorkerFromTemplate: (WorkerTemplate) -> Unit,
    onDeleteTemplate: (String) -> Unit,
    onWorkerAdded: () -> Unit,
    onAddFlowControlToCanvas: (RouteKind) -> Unit = {},
    onNavigateBack: (() -> Unit)?,
    initialPluginId: String?,
    onInitialPluginConsumed: () -> Unit,
    requestedTab: LibraryTab? = null,
    onRequestedTabConsumed: () -> Unit = {},
    modifier: Modifier = Modifier,
    workerPluginPackageManager: WorkerPluginPackageManager = koinInject(),
    workerPluginManager: WorkerPluginManager = koinInject(),
    analyticsService: AnalyticsTracker = koinInject(),
    marketplaceRepository: CatalogStore = koinInject(),
    installWorkerUseCase: PluginInstaller = koinInject(),
    workflowTemplates: List<WorkflowTemplate> = emptyList(),
    onApplyWorkflowTemplate: (WorkflowTemplate) -> Unit = {},
    onDeleteWorkflowTemplate: (String) -> Unit = {},
    addWorkflowToCanvas: (suspend (CatalogWorkflowEntry) -> WorkflowInstallOutcome)? = null,
    onOpenWorkerInBuilder: ((String) -> Unit)? = null,
    onAskAssistantAboutWorker: ((PickerWorker, Int) -> Unit)? = null,
    workerPluginSourceManager: WorkerPluginSourceManager = koinInject(),
    operationScope: CoroutineScope? = null,
) {
    // Keyed by both managers, so the use case is rebuilt only when one of them is replaced.
    val duplicateWorkerUseCase = remember(workerPluginPackageManager, workerPluginSourceManager) {
        DuplicateWorkerUseCase(workerPluginPackageManager, workerPluginSourceManager)
    }
    // Snackbars, imports, deletes and duplicates always run here; this scope is cancelled when the
    // screen leaves composition.
    val localOperationScope = rememberCoroutineScope()
    // Catalog install jobs run in the caller's operationScope when one is given and fall back to
    // the screen's own scope otherwise.
    val effectiveOperationScope = operationScope ?: localOperationScope
    val snackbarHostState = remember { SnackbarHostState() }
    // Map of loaded plugins, passed to the content so it can tell which packages are currently
    // loaded.
    val loadedPlugins by workerPluginManager.loadedPlugins.collectAsState()
    // Revision published by the package manager; it is one of the two keys that re-list installed
    // packages.
    val libraryRevision by workerPluginPackageManager.libraryRevision.collectAsState()
    // Local counter bumped after an import, a delete or a completed install; any change restarts
    // the package listing below.
    val importRevision = remember { mutableStateOf(0) }
    // A non-null value shows the replace-confirmation dialog for that file.
    val pendingReplace = remember { mutableStateOf<PendingImportConfirm?>(null) }
    // Starts as an empty list and is recomputed whenever importRevision or libraryRevision
    // changes.
    val indexedPackages by produceState(
        initialValue = emptyList<IndexedWorkerPluginPackage>(),
        importRevision.value,
        libraryRevision,
    ) {
        // Includes the bundled packages that are installed as well as imported ones.
        value = workerPluginPackageManager.listPackagesWithBundledInstalled()
    }
    // Recomputed for each new package list, so the cards follow indexedPackages without any
    // separate trigger.
    val workerItems by produceState(initialValue = emptyList<PickerWorker>(), indexedPackages) {
        value = indexedPackages.map { pkg ->
            val provenance = workerPluginPackageManager.provenanceOf(pkg.manifest.workerPluginId)
            // Origin and provenance are looked up per plugin id; a package with no provenance gets
            // an empty set of catalog versions.
            val origin = workerPluginPackageManager.originOf(pkg.manifest.workerPluginId)
            toPickerCard(pkg, origin, provenance?.catalogVersions?.toSet() ?: emptySet())
        }
    }
    // Incrementing this restarts the catalog LaunchedEffect; the refresh button and package
    // deletion both do so.
    val catalogRefresh = remember { mutableStateOf(0) }
    // Plugin ids with an install in flight; the content receives a fresh set copy on each
    // recomposition.
    val installingWorkerIds = remember { mutableStateListOf<String>() }
    // Null until the first catalog load completes; until then the worker and workflow listings are
    // empty and availability is null.
    var catalogSnapshot by remember { mutableStateOf<MarketplaceListingsResult?>(null) }
    // Kept across refreshes, so MARKETPLACE_VIEWED is sent once per time the screen enters
    // composition.
    var marketplaceViewTracked by remember { mutableStateOf(false) }
    // Reloads the catalog on every refresh request; only the first load is reported as a view.
    LaunchedEffect(catalogRefresh.value) {
        // The catalog load runs on the IO dispatcher so it does not block the UI thread.
        val snapshot = withContext(Dispatchers.IO) { marketplaceRepository.load() }
        // Replacing the snapshot recomposes the listings, availability and update-check text.
        catalogSnapshot = snapshot
        if (!marketplaceViewTracked) {
            marketplaceViewTracked = true
            // Reports the catalog availability in lowercase using Locale.ROOT, so the value does
            // not depend on the user's locale, together with the listing count.
            analyticsService.track(
                AnalyticsEvent.MARKETPLACE_VIEWED,
                mapOf(
                    AnalyticsKey.CATALOG_AVAILABILITY.keyed(
                        snapshot.availability.name.lowercase(Locale.ROOT),
                    ),
                    AnalyticsKey.LISTING_COUNT.keyed(snapshot.listings.size),
                    AnalyticsKey.SCREEN.keyed("library"),
                ),
            )
        }
    }
    // Flow ids of workflow packages being added; this is the duplicate guard used by
    // installWorkflowListing.
    val installingWorkflowIds = remember { mutableStateListOf<String>() }
    // Holds the added workflow's name and its setup checklist; a non-null value shows
    // WorkflowAddedDialog.
    val pendingWorkflowAdded = remember { mutableStateOf<Pair<String, WorkflowSetupChecklist>?>(null) }
    // Binds the screen's state and scopes to installWorkflowListing, so the content only passes
    // the chosen listing.
    val onInstallWorkflowListing: (MarketplaceWorkflowListing) -> Unit = { request ->
        installWorkflowListing(
            addWorkflowToCanvas,
            canAddToCanvas,
            installingWorkflowIds,
            effectiveOperationScope,
            localOperationScope,
            snackbarHostState,
            analyticsService,
            importRevision,
            catalogRefresh,
            pendingWorkflowAdded,
            request,
        )
    }
    // Binds the screen's state to installWorkerListing; unlike the workflow path, it is not gated
    // by canAddToCanvas.
    val onInstallWorkerListing: (MarketplaceListing) -> Unit = { request ->
        installWorkerListing(
            installingWorkerIds,
            effectiveOperationScope,
            analyticsService,
            installWorkerUseCase,
            localOperationScope,
            snackbarHostState,
            importRevision,
            catalogRefresh,
            request,
        )
    }

    // The top bar names the add target only when the canvas can receive items; otherwise it shows
    // the browse subtitle.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = { LibraryTopBar(addTargetName?.takeIf { canAddToCanvas }, onNavigateBack) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        WorkerLibraryContent(
            workerItems,
            templates,
            loadedPlugins,
            ReadVersionSourceLambda(workerPluginPackageManager),
            ReadPackageReadmeLambda(workerPluginPackageManager),
            { pluginId, version ->
                if (canAddToCanvas) {
                    // The plugin id and the chosen version are passed through as given.
                    onAddWorkerToCanvas(pluginId, version)
                } else {
                    // Nothing is added; the user only sees this hint.
                    showSnackbar(localOperationScope, snackbarHostState, "Open a workflow to add workers to its canvas.")
                }
            },
            { template ->
                if (canAddToCanvas) {
                    // The template object is handed to the caller unchanged.
                    onAddWorkerFromTemplate(template)
                } else {
                    // The same hint text is used for workflow templates further down.
                    showSnackbar(localOperationScope, snackbarHostState, "Open a workflow to add a template to its canvas.")
                }
            },
            onDeleteTemplate,
            {
                // The opening is tracked before the chooser is shown, so a cancelled pick still
                // records both events.
                analyticsService.track(
                    AnalyticsEvent.DIALOG_OPENED,
                    mapOf(
                        AnalyticsKey.DIALOG_ID.keyed("worker_package_picker"),
                        AnalyticsKey.SCREEN.keyed("library"),
                    ),
                )
                // showOpenDialog with a null parent blocks this callback until the user closes the
                // modal dialog.
                val chooser = JFileChooser()
                // Only files with the .ipek extension are offered by default.
                chooser.fileFilter = FileNameExtensionFilter("Worksmith worker packages", "ipek")
                chooser.dialogTitle = "Select Worker Package"
                // Only APPROVE_OPTION counts as a selection; cancelling or a dialog error is
                // reported as cancelled.
                if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                    // Attributes of the chosen file are merged with the dialog keys in the closing
                    // event.
                    val selectedFile = chooser.selectedFile
                    analyticsService.track(
                        AnalyticsEvent.DIALOG_CLOSED,
                        fileAttributes(selectedFile!!) + mapOf(
                            AnalyticsKey.DIALOG_ID.keyed("worker_package_picker"),
                            AnalyticsKey.SCREEN.keyed("library"),
                            AnalyticsKey.CLOSE_REASON.keyed("selected"),
                        ),
                    )
                    // A file picked here and a file dropped in through the next callback both take
                    // the same import path.
                    importPackage(
                        localOperationScope,
                        workerPluginPackageManager,
                        pendingReplace,
                        importRevision,
                        snackbarHostState,
                        selectedFile,
                    )
                } else {
                    // No import is started when the user cancels.
                    analyticsService.track(
                        AnalyticsEvent.DIALOG_CLOSED,
                        mapOf(
                            AnalyticsKey.DIALOG_ID.keyed("worker_package_picker"),
                            AnalyticsKey.SCREEN.keyed("library"),
                            AnalyticsKey.CLOSE_REASON.keyed("cancelled"),
                        ),
                    )
                }
            },
            { file ->
                importPackage(
                    localOperationScope,
                    workerPluginPackageManager,
                    pendingReplace,
                    importRevision,
                    snackbarHostState,
                    file,
                )
            },
            { pluginId ->
                // The text comes from the last catalog load, and it is shown unchanged.
                val message = catalogUpdateMessage(catalogSnapshot?.listings.orEmpty(), pluginId)
                // For example, a listing in the UPDATE state at 2.1.0 produces the "Version 2.1.0
                // ... is available" text.
                showSnackbar(localOperationScope, snackbarHostState, message)
            },
            { pluginId ->
                // The plugin is unloaded before its package is deleted. Both counters are then
                // bumped so the installed list and catalog install states reload.
                localOperationScope.launch(
                    block = DeleteWorkerPackageLambda(
                        workerPluginManager,
                        pluginId,
                        workerPluginPackageManager,
                        importRevision,
                        catalogRefresh,
                        localOperationScope,
                        snackbarHostState,
                    ),
                )
            },
            {
                // The content's worker-added notice reaches the caller only when a canvas is open;
                // otherwise it is ignored without a message.
                if (canAddToCanvas) {
                    onWorkerAdded()
                }
            },
            { control ->
                if (canAddToCanvas) {
                    // The chosen RouteKind is forwarded as given.
                    onAddFlowControlToCanvas(control)
                } else {
                    // No flow control is added; the user only sees this hint.
                    showSnackbar(localOperationScope, snackbarHostState, "Open a workflow to add flow controls to its canvas.")
                }
            },
            Modifier.fillMaxSize().padding(padding),
            detailsPaneWidth = 480.dp,
            initialPluginId = initialPluginId,
            onInitialPluginConsumed = onInitialPluginConsumed,
            requestedTab = requestedTab,
            onRequestedTabConsumed = onRequestedTabConsumed,
            workerListings = catalogSnapshot?.listings ?: emptyList(),
            catalogAvailability = catalogSnapshot?.availability,
            installingWorkerIds = installingWorkerIds.toSet(),
            onInstallWorkerListing = onInstallWorkerListing,
            onRefreshCatalog = { catalogRefresh.value += 1 },
            loadWorkerListing = WorkerEntryLambda(marketplaceRepository),
            workflowListings = catalogSnapshot?.workflowListings ?: emptyList(),
            loadWorkflowListing = WorkflowEntryLambda(marketplaceRepository),
            onInstallWorkflowListing = onInstallWorkflowListing,
            installingWorkflowIds = installingWorkflowIds.toSet(),
            workflowTemplates = workflowTemplates,
            onApplyWorkflowTemplate = { template ->
                if (canAddToCanvas) {
                    // The workflow template is applied only when a canvas is open.
                    onApplyWorkflowTemplate(template)
                } else {
                    // Same hint as for worker templates.
                    showSnackbar(localOperationScope, snackbarHostState, "Open a workflow to add a template to its canvas.")
                }
            },
            onDeleteWorkflowTemplate = onDeleteWorkflowTemplate,
            onDuplicateWorker = { worker, version, pluginId, displayName ->
                analyticsService.track(
                    AnalyticsEvent.BUTTON_CLICKED,
                    mapOf(
                        AnalyticsKey.BUTTON_ID.keyed("duplicate_worker"),
                        AnalyticsKey.SCREEN.keyed("library"),
                    ),
                )
                // The duplicate opens in the builder only on success and only if a builder
                // callback exists. A failure shows the use case's reason.
                localOperationScope.launch(
                    block = DuplicateWorkerLambda(
                        duplicateWorkerUseCase,
                        worker,
                        version,
                        pluginId,
                        displayName,
                        onOpenWorkerInBuilder,
                        localOperationScope,
                        snackbarHostState,
                    ),
                )
            },
            onAskAssistantAboutWorker = onAskAssistantAboutWorker,
        )
    }

    // Asks before an import replaces a package and drops versions it no longer contains.
    pendingReplace.value?.let { conflict ->
        AlertDialog(
            onDismissRequest = { pendingReplace.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        val file = conflict.file
                        pendingReplace.value = null
                        replacePackage(
                            localOperationScope,
                            workerPluginPackageManager,
                            importRevision,
                            snackbarHostState,
                            file,
                        )
                    },
                ) { Text("Replace") }
            },
            dismissButton = {
                TextButton(onClick = { pendingReplace.value = null }) { Text("Cancel") }
            },
            title = { Text("Replace \u201c${conflict.displayName}\u201d?") },
            text = {
                val versions = conflict.droppedVersions.joinToString(", ") { "v$it" }
                Text(
                    "\u201c${conflict.displayName}\u201d is already in your library. Importing this file replaces the whole package and will remove version(s) it doesn't contain: " +
                        versions + " \u2014 along with any workflow pinned to them. This can't be undone.",
                )
            },
        )
    }

    // The pair's second value is the setup checklist, even though it is bound under the name
    // version.
    pendingWorkflowAdded.value?.let { (name, version) ->
        WorkflowAddedDialog(
            name,
            version,
            { pendingWorkflowAdded.value = null },
            onNavigateBack?.let { navigateBack ->
                {
                    // The dialog state is cleared before navigating, so the dialog does not come
                    // back if the screen stays in composition.
                    pendingWorkflowAdded.value = null
                    // A back action is offered only when the caller supplied onNavigateBack;
                    // otherwise this argument is null.
                    navigateBack()
                }
            },
        )
    }
}


// Lists what a newly added workflow still needs before it can run.
@Composable
private fun WorkflowAddedDialog(workflowName: String, checklist: WorkflowSetupChecklist, onDismiss: () -> Unit, onBackToWorkflow: (() -> Unit)?) {
    // With a back callback, the confirm button goes to the workflow and the dismiss button stays
    // in the Library; without one, a single Close button dismisses the dialog.
    AlertDialog(onDismiss, confirmButton = {
        if (onBackToWorkflow != null) TooltipTextButton(onClick = onBackToWorkflow, tooltip = "Go to the workflow you just added", content = { Text("Go to workflow") })
        else TooltipTextButton(onClick = onDismiss, tooltip = "Close this checklist", content = { Text("Close") })
    }, dismissButton = {
        if (onBackToWorkflow != null) TooltipTextButton(onClick = onDismiss, tooltip = "Close this checklist and stay in the Library", content = { Text("Stay in Library") })
    }, title = { Text("\u201c$workflowName\u201d added") }, text = {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Each section is drawn only when it has entries, so an empty checklist shows only the
            // final line.
            if (checklist.dependencies.isNotEmpty()) {
                Text("Workers", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                // Each worker line shows its display name, its version and the install outcome as
                // text.
                checklist.dependencies.forEach { worker ->
                    Text("\u2022 ${worker.displayName} v${worker.version} \u2014 ${worker.outcome}", style = MaterialTheme.typography.bodySmall)
                }
            }
            // Credentials that must be entered before the workflow can run.
            if (checklist.requiredCredentials.isNotEmpty()) {
                Text("Before running", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                checklist.requiredCredentials.forEach { req ->
                    val what = req.label.ifBlank { req.paramPath.joinToString(".") }
                    Text("• Enter $what (worker ${req.worker})", style = MaterialTheme.typography.bodySmall)
                }
            }
            // Shown only when samples were copied; the value is the target directory.
            checklist.sampleImportDir?.let { sname ->
                Text("Samples", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                Text("Copied into $sname — the workflow runs on them out of the box; rebind to your real data afterwards.", style = MaterialTheme.typography.bodySmall)
            }
            // Free-text notes from the install, one bullet per warning.
            if (checklist.warnings.isNotEmpty()) {
                Text("Notes", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                checklist.warnings.forEach { note -> Text("• $note", style = MaterialTheme.typography.bodySmall) }
            }
            // Shown only when all four sections above are empty.
            if (checklist.dependencies.isEmpty() && checklist.requiredCredentials.isEmpty() && checklist.sampleImportDir == null && checklist.warnings.isEmpty()) {
                Text("No further setup needed — the workflow is ready to run.", style = MaterialTheme.typography.bodySmall)
            }
        }
    })
}

/**
 * For example, addTargetName "Invoices" gives the subtitle "Adding to “Invoices”" and the back
 * tooltip "Back to “Invoices”"; null gives the browse texts.
 */
@Composable
private fun LibraryTopBar(addTargetName: String?, onNavigateBack: (() -> Unit)?) {
    IpekTopBar(
        title = "Library",
        subtitle = addTargetName?.let { "Adding to “$it”" } ?: "Browse and manage your workers",
        onBack = onNavigateBack,
        backTooltip = addTargetName?.let { "Back to “$it”" } ?: "Leave the Library",
    )
}

private fun noOp() = Unit

private fun discardMessage(message: String) = Unit

/**
 * Launches in the given scope because showSnackbar suspends until the snackbar is dismissed; this
 * lets callers that cannot suspend show messages.
 */
private fun showSnackbar(scope: CoroutineScope, snackbarHostState: SnackbarHostState, message: String) {
    scope.launch { snackbarHostState.showSnackbar(message) }
}

/**
 * Imports the file with no conflict check; it is called after the user confirms a replace, or by
 * importPackage when nothing would be dropped.
 */
internal fun replacePackage(
    scope: CoroutineScope,
    manager: WorkerPluginPackageManager,
    pendingCount: MutableState<Int>,
    snackbarHostState: SnackbarHostState,
    file: File,
) {
    // All work runs in the given scope, and any exception becomes a snackbar instead of escaping
    // the coroutine.
    scope.launch {
        try {
            // The manager moves the file it is given into the library, so it gets a copy and the
            // user's own file stays where it is.
            val staged = withContext(Dispatchers.IO) {
                // createTempFile already creates an empty file, so copyTo needs overwrite = true
                // or it would fail because the target exists; the temporary copy is marked for
                // deletion when the JVM exits.
                File.createTempFile("worker-import-", ".ipek").also { it.deleteOnExit(); file.copyTo(it, overwrite = true) }
            }
            // The result can be null, in which case the success message uses the original file's
            // name.
            val indexed = manager.copyPackageIntoLibrary(staged)
            // Bumping the counter restarts the package listing so the imported package appears.
            setCountValue(pendingCount, getCountValue(pendingCount) + 1)
            showSnackbar(scope, snackbarHostState, "Imported: ${indexed?.manifest?.displayName ?: file.name}")
        } catch (error: Exception) {
            // Shows the exception's own message when it has one and a generic text otherwise.
            showSnackbar(
                scope,
                snackbarHostState,
                error.message ?: "Couldn't import the worker package.",
            )
        }
    }
}

/**
 * Inspects the file first and starts the import directly only when no installed version would be
 * lost.
 */
internal fun importPackage(
    scope: CoroutineScope,
    manager: WorkerPluginPackageManager,
    conflict: MutableState<PendingImportConfirm?>,
    pendingCount: MutableState<Int>,
    snackbarHostState: SnackbarHostState,
    file: File,
) {
    scope.launch {
        try {
            // Inspection compares the file with the installed package of the same id and reports
            // its display name and the versions that would be dropped.
            val inspection = manager.inspectImport(file)
            // Dropping versions needs the user's confirmation before the import goes ahead.
            if (inspection.droppedVersions.isNotEmpty()) {
                // Storing the file in the conflict state shows the dialog; the confirm button
                // later calls replacePackage with this same file.
                setConflict(
                    conflict,
                    PendingImportConfirm(
                        file = file,
                        displayName = inspection.displayName,
                        droppedVersions = inspection.droppedVersions,
                    ),
                )
            } else {
                // replacePackage launches its own coroutine and catches its own errors. This catch
                // therefore covers only failures of inspectImport.
                replacePackage(scope, manager, pendingCount, snackbarHostState, file)
            }
        } catch (error: Exception) {
            // Inspection failures are reported here with the same fallback text as import
            // failures.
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

private fun getConflict(state: MutableState<PendingImportConfirm?>): PendingImportConfirm? {
    return state.value
}

private fun setConflict(
    state: MutableState<PendingImportConfirm?>,
    value: PendingImportConfirm?,
) {
    state.value = value
}

private fun getIndexedPackages(
    state: State<List<IndexedWorkerPluginPackage>>,
): List<IndexedWorkerPluginPackage> {
    return state.value
}

private fun getWorkflowItems(state: State<List<PickerWorker>>): List<PickerWorker> {
    return state.value
}

private fun getLoadedPlugins(
    state: State<Map<String, LoadedWorkerPlugin>>,
): Map<String, LoadedWorkerPlugin> {
    return state.value
}

private fun readSelectedTemplate(state: MutableState<MarketplaceListingsResult?>): MarketplaceListingsResult? {
    return state.value
}

private fun setSelectedTemplate(
    state: MutableState<MarketplaceListingsResult?>,
    value: MarketplaceListingsResult?,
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

private fun clearTemplate(state: MutableState<PendingImportConfirm?>) {
    state.value = null
}

private fun clearSelection(state: MutableState<Pair<String, ControlReadiness>?>) {
    state.value = null
}

private fun dismissSelection(
    onBack: () -> Unit,
    state: MutableState<Pair<String, ControlReadiness>?>,
) {
    state.value = null
    onBack()
}

/**
 * Adds a catalog workflow package to the open canvas; it needs both an add callback and an open
 * canvas, and otherwise only shows a snackbar.
 */
private fun installWorkflowListing(
    onAddPackageToWorkflow: (suspend (CatalogWorkflowEntry) -> WorkflowInstallOutcome)?,
    canAddPackageToWorkflow: Boolean,
    addedKeys: SnapshotStateList<String>,
    scope: CoroutineScope,
    snackbarScope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    libraryState: AnalyticsTracker,
    importCount: MutableState<Int>,
    refreshCount: MutableState<Int>,
    lastAdded: MutableState<Pair<String, WorkflowSetupChecklist>?>,
    registry: MarketplaceWorkflowListing,
) {
    // Both conditions are checked on every click, so a missing callback acts the same as a closed
    // canvas.
    if (onAddPackageToWorkflow != null && canAddPackageToWorkflow) {
        // The key guards against adding the same package twice while a job is running.
        if (!addedKeys.contains(registry.flowId)) {
            // The id is added before the launch, so a second click that arrives before the job
            // starts is already blocked.
            addedKeys.add(registry.flowId)
            // The job runs in the operation scope, which can be the caller's, while its snackbars
            // go through snackbarScope.
            scope.launch {
                // The job is built with the in-flight list, both counters and the checklist state,
                // then invoked at once.
                AddWorkflowJob(
                    tracker = libraryState,
                    listing = registry,
                    install = onAddPackageToWorkflow,
                    pending = addedKeys,
                    workflowCount = importCount,
                    installedCount = refreshCount,
                    lastAdded = lastAdded,
                    scope = snackbarScope,
                    snackbarHostState = snackbarHostState,
                )()
            }
        }
    } else {
        // Shown in the screen's own scope even when the operation scope is the caller's.
        showSnackbar(
            scope = snackbarScope,
            snackbarHostState = snackbarHostState,
            message = "Open a workflow to add this workflow package.",
        )
    }
}

/**
 * Installs a catalog worker into the library; it takes no canvas check because installing does not
 * touch a workflow.
 */
private fun installWorkerListing(
    addedKeys: SnapshotStateList<String>,
    scope: CoroutineScope,
    libraryState: AnalyticsTracker,
    catalogUseCase: PluginInstaller,
    snackbarScope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    importCount: MutableState<Int>,
    refreshCount: MutableState<Int>,
    category: MarketplaceListing,
) {
    // This applies the same duplicate guard as installWorkflowListing, keyed by the plugin id.
    // Unlike workflow adds, there is no callback or permission check here.
    if (!addedKeys.contains(category.pluginId)) {
        // As with workflows, the id is recorded before the launch so repeated clicks are ignored.
        addedKeys.add(category.pluginId)
        scope.launch {
            // The import counter is passed as installedCount and the catalog counter as
            // completedCount; the job gets the in-flight list as well.
            InstallWorkerJob(
                tracker = libraryState,
                listing = category,
                installer = catalogUseCase,
                pending = addedKeys,
                scope = snackbarScope,
                snackbarHostState = snackbarHostState,
                installedCount = importCount,
                completedCount = refreshCount,
            )()
        }
    }
}

/**
 * The update check for an installed worker, answered from the last catalog load: the catalog's
 * state for the plugin id says whether a newer version is offered.
 */
internal fun catalogUpdateMessage(listings: List<MarketplaceListing>, pluginId: String): String {
    // Only the first listing with a matching plugin id is used; when none matches, the text says
    // the plugin is not listed.
    val listing = listings.firstOrNull { it.pluginId == pluginId }
        ?: return "$pluginId is not listed in the Marketplace catalog."
    // Each InstallStatus maps to exactly one text; GET and INSTALLED share the "no newer version"
    // text.
    return when (listing.state) {
        // For example, latestVersion 3.0.0 for a worker shown as "Resizer" gives "Version 3.0.0 of
        // Resizer is available in the Marketplace."
        InstallStatus.UPDATE -> "Version ${listing.entry.latestVersion} of ${listing.entry.displayName} is available in the Marketplace."
        InstallStatus.INCOMPATIBLE_SDK -> "The Marketplace version of ${listing.entry.displayName} needs another worker SDK."
        InstallStatus.REQUIRES_APP_UPDATE -> "The Marketplace version of ${listing.entry.displayName} needs a newer app."
        InstallStatus.GET, InstallStatus.INSTALLED -> "No newer version of ${listing.entry.displayName} in the Marketplace."
    }
}
