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
import com.quameren.desktop.analytics.AnalyticsProperty
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.analytics.fileProperties
import com.quameren.desktop.data.marketplace.CatalogWorkflowEntry
import com.quameren.desktop.domain.catalog.CatalogSnapshot
import com.quameren.desktop.domain.catalog.InstallWorkerUseCase
import com.quameren.desktop.domain.catalog.PluginMarketplaceRepository
import com.quameren.desktop.domain.catalog.VersionInfo
import com.quameren.desktop.domain.catalog.WorkerInstallRequest
import com.quameren.desktop.domain.catalog.WorkflowInstallRequest
import com.quameren.desktop.domain.catalog.WorkflowInstallResult
import com.quameren.desktop.ui.screens.builder.ScreenState
import com.quameren.desktop.domain.models.builder.WorkerTemplate
import com.quameren.desktop.domain.models.builder.WorkflowTemplate
import com.quameren.desktop.domain.workerplugin.DuplicateWorkerUseCase
import com.quameren.desktop.domain.workerplugin.WorkerPluginSourceManager
import com.quameren.desktop.ui.screens.workerlibrary.LibraryTab
import com.quameren.desktop.ui.screens.workerlibrary.WorkerItem
import com.quameren.desktop.ui.screens.workerlibrary.WorkerLibraryContent
import com.quameren.desktop.ui.screens.workerlibrary.components.workerItemOf
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import com.quameren.desktop.workerplugins.packages.IndexedWorkerPluginPackage
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import java.util.Locale
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.compose.koinInject

/**
 * Library screen that lists installed worker packages, templates and marketplace listings. Canvas
 * actions run only while canAddToCanvas is true; otherwise the user gets a snackbar hint.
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
    onAddFlowControlToCanvas: (ScreenState) -> Unit = {},
    onNavigateBack: (() -> Unit)?,
    initialPluginId: String?,
    onInitialPluginConsumed: () -> Unit,
    requestedTab: LibraryTab? = null,
    onRequestedTabConsumed: () -> Unit = {},
    modifier: Modifier = Modifier,
    workerPluginPackageManager: WorkerPluginPackageManager = koinInject(),
    workerPluginManager: WorkerPluginManager = koinInject(),
    analyticsService: AnalyticsTracker = koinInject(),
    marketplaceRepository: PluginMarketplaceRepository = koinInject(),
    installWorkerUseCase: InstallWorkerUseCase = koinInject(),
    workflowTemplates: List<WorkflowTemplate> = emptyList(),
    onApplyWorkflowTemplate: (WorkflowTemplate) -> Unit = {},
    onDeleteWorkflowTemplate: (String) -> Unit = {},
    addWorkflowToCanvas: (suspend (CatalogWorkflowEntry) -> WorkflowInstallResult)? = null,
    onOpenWorkerInBuilder: ((String) -> Unit)? = null,
    onAskAssistantAboutWorker: ((WorkerItem, Int) -> Unit)? = null,
    workerPluginSourceManager: WorkerPluginSourceManager = koinInject(),
    operationScope: CoroutineScope? = null,
) {
    // Keyed on both managers so the use case is rebuilt if a different instance is injected.
    val duplicateWorkerUseCase = remember(workerPluginPackageManager, workerPluginSourceManager) {
        DuplicateWorkerUseCase(workerPluginPackageManager, workerPluginSourceManager)
    }
    // This scope is tied to this composition. Snackbars, imports, uninstalls and duplicates run
    // here.
    val localOperationScope = rememberCoroutineScope()
    // Installs run in the caller's scope when one is given, so they can outlive this screen;
    // otherwise they fall back to the local scope.
    val effectiveOperationScope = operationScope ?: localOperationScope
    val snackbarHostState = remember { SnackbarHostState() }
    val loadedPlugins by workerPluginManager.loadedPlugins.collectAsState()
    // Package changes made outside this screen bump this revision, which reloads the package list
    // below.
    val libraryRevision by workerPluginPackageManager.libraryRevision.collectAsState()
    // Bumped after an import, uninstall or install. Any increase re-runs the package listing.
    val importRevision = remember { mutableStateOf(0) }
    val pendingReplace = remember { mutableStateOf<DroppedVersionsConflict?>(null) }
    // Starts empty and reloads whenever importRevision or libraryRevision changes. Until the first
    // load finishes, the list shows no packages.
    val indexedPackages by produceState(
        initialValue = emptyList<IndexedWorkerPluginPackage>(),
        importRevision.value,
        libraryRevision,
    ) {
        value = workerPluginPackageManager.listPackagesWithBundledInstalled()
    }
    // Rebuilt whenever the package list changes. A package with no provenance gets an empty set of
    // catalog versions.
    val workerItems by produceState(initialValue = emptyList<WorkerItem>(), indexedPackages) {
        value = indexedPackages.map { pkg ->
            val provenance = workerPluginPackageManager.provenanceOf(pkg.manifest.workerPluginId)
            val origin = workerPluginPackageManager.originOf(pkg.manifest.workerPluginId)
            workerItemOf(pkg, origin, provenance?.catalogVersions?.toSet() ?: emptySet())
        }
    }
    // Bumping this counter restarts the catalog LaunchedEffect, so installs, uninstalls and the
    // refresh button all reload the catalog.
    val catalogRefresh = remember { mutableStateOf(0) }
    val installingWorkerIds = remember { mutableStateListOf<String>() }
    // Stays null until the first load completes. Listings then fall back to empty and availability
    // to null.
    var catalogSnapshot by remember { mutableStateOf<CatalogSnapshot?>(null) }
    var marketplaceViewTracked by remember { mutableStateOf(false) }
    // Reloads the catalog on every refresh request; only the first load is reported as a view.
    LaunchedEffect(catalogRefresh.value) {
        // Loaded on the IO dispatcher so the UI thread is not blocked while the catalog is
        // fetched.
        val snapshot = withContext(Dispatchers.IO) { marketplaceRepository.loadCatalog() }
        catalogSnapshot = snapshot
        if (!marketplaceViewTracked) {
            marketplaceViewTracked = true
            analyticsService.track(
                AnalyticsEvent.MARKETPLACE_VIEWED,
                mapOf(
                    AnalyticsProperty.CATALOG_AVAILABILITY.withValue(
                        snapshot.availability.name.lowercase(Locale.ROOT),
                    ),
                    AnalyticsProperty.LISTING_COUNT.withValue(snapshot.workerListings.size),
                    AnalyticsProperty.SCREEN.withValue("library"),
                ),
            )
        }
    }
    val installingWorkflowIds = remember { mutableStateListOf<String>() }
    // Holds the name and version of a workflow just added to the canvas; the confirmation dialog
    // shows while this is non-null.
    val pendingWorkflowAdded = remember { mutableStateOf<Pair<String, VersionInfo>?>(null) }
    // Receives both scopes: the work runs in effectiveOperationScope, and local UI feedback uses
    // localOperationScope.
    val onInstallWorkflowListing: (WorkflowInstallRequest) -> Unit = { request ->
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
    val onInstallWorkerListing: (WorkerInstallRequest) -> Unit = { request ->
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

    // The target name reaches the top bar only while adding is allowed; otherwise the bar gets
    // null.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = { LibraryTopBar(addTargetName?.takeIf { canAddToCanvas }, onNavigateBack) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        WorkerLibraryContent(
            workerItems,
            templates,
            loadedPlugins,
            { pluginId, version -> workerPluginPackageManager.readWorkerSource(pluginId, version) },
            { pluginId -> workerPluginPackageManager.listVersions(pluginId) },
            { pluginId, version ->
                if (canAddToCanvas) {
                    onAddWorkerToCanvas(pluginId, version)
                } else {
                    // Without an open canvas the action is refused with a hint instead of being
                    // silently dropped.
                    showSnackbar(localOperationScope, snackbarHostState, "Open a workflow to add workers to its canvas.")
                }
            },
            { template ->
                if (canAddToCanvas) {
                    onAddWorkerFromTemplate(template)
                } else {
                    showSnackbar(localOperationScope, snackbarHostState, "Open a workflow to add a template to its canvas.")
                }
            },
            onDeleteTemplate,
            {
                // Each picker opening is tracked before the dialog appears. It is matched by
                // exactly one DIALOG_CLOSED with reason "selected" or "cancelled".
                analyticsService.track(
                    AnalyticsEvent.DIALOG_OPENED,
                    mapOf(
                        AnalyticsProperty.DIALOG_ID.withValue("worker_package_picker"),
                        AnalyticsProperty.SCREEN.withValue("library"),
                    ),
                )
                // showOpenDialog is modal and blocks until the user closes the chooser.
                val chooser = JFileChooser()
                // Only files with the .ipek extension are offered.
                chooser.fileFilter = FileNameExtensionFilter("Worksmith worker packages", "ipek")
                chooser.dialogTitle = "Select Worker Package"
                if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                    val selectedFile = chooser.selectedFile
                    // File properties are attached only on selection. A cancelled close carries no
                    // file.
                    analyticsService.track(
                        AnalyticsEvent.DIALOG_CLOSED,
                        fileProperties(selectedFile!!) + mapOf(
                            AnalyticsProperty.DIALOG_ID.withValue("worker_package_picker"),
                            AnalyticsProperty.SCREEN.withValue("library"),
                            AnalyticsProperty.CLOSE_REASON.withValue("selected"),
                        ),
                    )
                    // Picked and dropped files share this import path, which may set
                    // pendingReplace and ask for confirmation before anything is replaced.
                    importPackage(
                        localOperationScope,
                        workerPluginPackageManager,
                        pendingReplace,
                        importRevision,
                        snackbarHostState,
                        selectedFile,
                    )
                } else {
                    analyticsService.track(
                        AnalyticsEvent.DIALOG_CLOSED,
                        mapOf(
                            AnalyticsProperty.DIALOG_ID.withValue("worker_package_picker"),
                            AnalyticsProperty.SCREEN.withValue("library"),
                            AnalyticsProperty.CLOSE_REASON.withValue("cancelled"),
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
                localOperationScope.launch {
                    // The manager produces the user-facing text, and it is shown unchanged.
                    val message = workerPluginPackageManager.checkForUpdates(pluginId)
                    showSnackbar(localOperationScope, snackbarHostState, message)
                }
            },
            { pluginId ->
                localOperationScope.launch {
                    // The plugin is unloaded before its package is uninstalled. Both counters are
                    // then bumped so the installed list and catalog install states reload.
                    workerPluginManager.unload(pluginId)
                    workerPluginPackageManager.uninstall(pluginId)
                    importRevision.value += 1
                    catalogRefresh.value += 1
                    showSnackbar(localOperationScope, snackbarHostState, "Uninstalled $pluginId")
                }
            },
            {
                // When nothing can be added, this callback is skipped without a hint.
                if (canAddToCanvas) {
                    onWorkerAdded()
                }
            },
            { control ->
                if (canAddToCanvas) {
                    onAddFlowControlToCanvas(control)
                } else {
                    showSnackbar(localOperationScope, snackbarHostState, "Open a workflow to add flow controls to its canvas.")
                }
            },
            Modifier.fillMaxSize().padding(padding),
            detailsPaneWidth = 480.dp,
            initialPluginId = initialPluginId,
            onInitialPluginConsumed = onInitialPluginConsumed,
            requestedTab = requestedTab,
            onRequestedTabConsumed = onRequestedTabConsumed,
            workerListings = catalogSnapshot?.workerListings ?: emptyList(),
            catalogAvailability = catalogSnapshot?.availability,
            installingWorkerIds = installingWorkerIds.toSet(),
            onInstallWorkerListing = onInstallWorkerListing,
            onRefreshCatalog = { catalogRefresh.value += 1 },
            loadWorkerListing = { listingId -> marketplaceRepository.fetchWorkerListing(listingId) },
            workflowListings = catalogSnapshot?.workflowListings ?: emptyList(),
            loadWorkflowListing = { listingId -> marketplaceRepository.fetchWorkflowListing(listingId) },
            onInstallWorkflowListing = onInstallWorkflowListing,
            installingWorkflowIds = installingWorkflowIds.toSet(),
            workflowTemplates = workflowTemplates,
            onApplyWorkflowTemplate = { template ->
                if (canAddToCanvas) {
                    onApplyWorkflowTemplate(template)
                } else {
                    showSnackbar(localOperationScope, snackbarHostState, "Open a workflow to add a template to its canvas.")
                }
            },
            onDeleteWorkflowTemplate = onDeleteWorkflowTemplate,
            onDuplicateWorker = { worker, version, pluginId, displayName ->
                analyticsService.track(
                    AnalyticsEvent.BUTTON_CLICKED,
                    mapOf(
                        AnalyticsProperty.BUTTON_ID.withValue("duplicate_worker"),
                        AnalyticsProperty.SCREEN.withValue("library"),
                    ),
                )
                localOperationScope.launch {
                    // The duplicate opens in the builder only on success and only if a builder
                    // callback exists. A failure without a message falls back to a generic text.
                    runCatching { duplicateWorkerUseCase.duplicate(worker, version, pluginId, displayName) }
                        .onSuccess { onOpenWorkerInBuilder?.invoke(pluginId) }
                        .onFailure { error ->
                            showSnackbar(
                                localOperationScope,
                                snackbarHostState,
                                error.message ?: "Could not duplicate worker.",
                            )
                        }
                }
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

    // The "back" action is offered only when the screen has a way back; otherwise the dialog gets
    // null for it.
    pendingWorkflowAdded.value?.let { (name, version) ->
        WorkflowAddedDialog(
            name,
            version,
            { pendingWorkflowAdded.value = null },
            onNavigateBack?.let { navigateBack ->
                {
                    // The pending state is cleared before navigating so the dialog does not
                    // reappear when the screen is recomposed.
                    pendingWorkflowAdded.value = null
                    navigateBack()
                }
            },
        )
    }
}
