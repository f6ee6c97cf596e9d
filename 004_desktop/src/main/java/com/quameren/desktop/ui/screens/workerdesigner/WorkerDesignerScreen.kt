/*
 * Renders the worker Builder screen: a resizable source sidebar beside a main pane whose content
 * is chosen from the view model's state. State is read from the view model's flow, and each user
 * action is passed back to it as a method reference. Dialogs and the error banner appear whenever
 * flags or values in that state call for them. On entry the plugin list is loaded, and an optional
 * plugin id from the caller is selected once. The main pane shows a landing page with no
 * selection, a copy-prompt placeholder when the selection has no generated source, and otherwise
 * the code preview with build and test actions.
 */
package com.quameren.desktop.ui.screens.workerdesigner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.ui.navigation.IpekTopBar
import com.quameren.desktop.ui.navigation.VerticalResizeHandle
import com.quameren.desktop.ui.navigation.clampPaneWidth
import com.quameren.desktop.ui.navigation.rememberResizablePaneWidth
import com.quameren.desktop.ui.navigation.TooltipComponents
import com.quameren.desktop.ui.screens.workerdesigner.components.BuildSetupDialog
import com.quameren.desktop.ui.screens.workerdesigner.components.CodePreviewPanel
import com.quameren.desktop.ui.screens.workerdesigner.components.NewPluginDialog
import com.quameren.desktop.ui.screens.workerdesigner.components.WorkerBrowserSidebar
import com.quameren.desktop.ui.screens.workerdesigner.components.WorkerLandingPage
import com.quameren.desktop.ui.screens.workerdesigner.components.WorkerTestPanelActions
import com.quameren.desktop.ui.screens.workerlibrary.components.duplicateWorkerDialog
import com.quameren.desktop.ui.spotlight.spotlightTarget
import com.quameren.desktop.workerplugins.models.WorkerVersionKey
import org.koin.compose.koinInject

/**
 * Callers can pass pluginIdToOpen to jump straight to a worker; onPluginIdToOpenConsumed is called
 * right after it is selected. onCopyAiPrompt receives the assistant prompt text built by
 * askAssistantAboutCurrentSource.
 */
@Composable
fun WorkerDesignerScreen(
    viewModel: WorkerDesignerViewModel = koinInject(),
    pluginIdToOpen: String? = null,
    onPluginIdToOpenConsumed: () -> Unit = {},
    onCopyAiPrompt: (String) -> Unit = {},
) {
    // Every new state emitted by the view model recomposes the screen, so all reads of uiState
    // below see one consistent snapshot per composition.
    val uiState by viewModel.uiState.collectAsState()
    val analyticsService = koinInject<AnalyticsTracker>()

    // Starts at 300dp and keeps its value across recompositions; only the resize handle's drag
    // callback changes it.
    val sidebarWidth = rememberResizablePaneWidth(initial = 300.dp)

    // Keyed on Unit, so the list loads once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.loadPluginList()
    }

    // Re-runs only when the id value changes. The consumed callback lets the caller reset the id
    // to null, so passing the same id again later restarts the effect.
    LaunchedEffect(pluginIdToOpen) {
        if (pluginIdToOpen != null) {
            viewModel.selectPlugin(pluginIdToOpen)
            onPluginIdToOpenConsumed()
        }
    }

    // Keyed on the message text, so each distinct error is tracked once. Recompositions that keep
    // the same message do not track it again, and a change to null restarts the effect but the let
    // skips it.
    LaunchedEffect(uiState.error) {
        uiState.error?.let {
            analyticsService.track(
                AnalyticsEvent.TOAST_SHOWN,
                mapOf(
                    AnalyticsKey.TOAST_ID.withValue("worker_designer_error_banner"),
                    AnalyticsKey.SEVERITY.withValue("error"),
                    AnalyticsKey.SCREEN.withValue("builder"),
                    AnalyticsKey.ERROR_MESSAGE_SANITIZED.withValue(it),
                ),
            )
        }
    }

    // The dialog stays up for as long as showDialog is set in state; all of its buttons go to the
    // view model.
    if (uiState.buildSetupState.showDialog) {
        BuildSetupDialog(
            jdkStatus = uiState.buildSetupState.jdkStatus,
            gradleStatus = uiState.buildSetupState.gradleStatus,
            onRecheckJdk = viewModel::recheckJdk,
            onDownloadGradle = viewModel::downloadGradle,
            onBuildAnyway = viewModel::buildAnyway,
            onDismiss = viewModel::dismissSetupDialog,
        )
    }

    // Keyed on the selected plugin id, so switching workers resets the flag to false and an open
    // duplicate dialog closes instead of carrying over to the new worker.
    var showDuplicateDialog by remember(uiState.selectedPluginId) { mutableStateOf(false) }
    val generatedWorkerPlugin = uiState.generatedWorkerPlugin
    // Uses the generated plugin's own version first, then the highest listed version. For example,
    // a null versionNumber with versions 1, 3 and 2 gives 3. An empty version list gives null.
    val dupeVersionNumber = generatedWorkerPlugin?.versionNumber
        ?: uiState.selectedPluginVersions.maxOfOrNull { it.versionNumber }
    // All three conditions must hold. A duplicate request with no generated plugin or no known
    // version shows nothing, although the flag stays true until the selection changes.
    if (showDuplicateDialog && generatedWorkerPlugin != null && dupeVersionNumber != null) {
        duplicateWorkerDialog(
            workerPluginName = generatedWorkerPlugin.workerPluginName,
            sourceWorkerPluginId = generatedWorkerPlugin.workerPluginId,
            sourceVersionNumber = dupeVersionNumber,
            onDismiss = { showDuplicateDialog = false },
            onConfirm = { newName, newId ->
                showDuplicateDialog = false
                viewModel.duplicateSelectedWorker(newId, newName)
            },
        )
    }

    // The typed name lives in the view model, and each keystroke goes through updateNewPluginName,
    // so the field shows whatever the sidebar state holds.
    if (uiState.sidebarState.showNewPluginDialog) {
        NewPluginDialog(
            name = uiState.sidebarState.newPluginName,
            onNameChange = viewModel::updateNewPluginName,
            onConfirm = viewModel::confirmCreatePlugin,
            onDismiss = viewModel::dismissNewPluginDialog,
        )
    }

    Scaffold(
        topBar = {
            IpekTopBar(
                title = "Builder",
                subtitle = uiState.currentSession?.displayName ?: "Build custom workers to power your workflows",
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // The banner is present only while error is non-null; its close button calls
            // clearError.
            uiState.error?.let { error ->
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.errorContainer,
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = Icons.Default.Warning,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = MaterialTheme.colorScheme.error,
                        )
                        Spacer(Modifier.width(8.dp))
                        // The weight takes the width left over after the icon and spacer, which
                        // keeps the dismiss button at the row's end even for long messages.
                        Text(
                            text = error,
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onErrorContainer,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        TooltipComponents.tooltipButton(
                            onClick = viewModel::clearError,
                            tooltip = "Dismiss",
                            modifier = Modifier.size(24.dp),
                        ) {
                            Icon(
                                imageVector = Icons.Default.Close,
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                                tint = MaterialTheme.colorScheme.onErrorContainer,
                            )
                        }
                    }
                }
            }

            Row(modifier = Modifier.fillMaxSize()) {
                WorkerBrowserSidebar(
                    state = uiState.sidebarState,
                    selectedPluginId = uiState.selectedPluginId,
                    onPluginSelect = viewModel::selectPlugin,
                    onNewPlugin = viewModel::showNewPluginDialog,
                    onPluginDelete = viewModel::deletePlugin,
                    onPluginOpenFolder = viewModel::openPluginFolder,
                    modifier = Modifier
                        .width(sidebarWidth.value)
                        .spotlightTarget("builder_sources"),
                )
                // Each drag delta is added to the current width and clamped to 220–520dp. For
                // example, a 40dp drag at 500dp gives 520dp, and a -100dp drag at 280dp gives
                // 220dp.
                VerticalResizeHandle(
                    onDragDelta = { delta ->
                        sidebarWidth.value = clampPaneWidth(sidebarWidth.value + delta, 220.dp, 520.dp)
                    },
                )

                val selectedPluginId = uiState.selectedPluginId
                // Branch order matters. A missing selection is checked before a missing generated
                // source, so the else branch can assume both are present.
                when {
                    selectedPluginId == null -> {
                        // Keyed on Unit inside a branch, so the event fires each time this branch
                        // enters composition. Leaving the branch and coming back tracks it again.
                        LaunchedEffect(Unit) {
                            analyticsService.track(AnalyticsEvent.BUILDER_EMPTY_SOURCES_VIEWED)
                        }
                        WorkerLandingPage(
                            onNewPlugin = viewModel::showNewPluginDialog,
                            message = "Select an editable worker source from the sidebar\nor create a new one",
                            ctaText = "New Source",
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight(),
                        )
                    }
                    // Reached when a worker is selected but the view model has no generated source
                    // for it. The placeholder offers only the copy-prompt action.
                    uiState.generatedWorkerPlugin == null -> {
                        LaunchedEffect(Unit) {
                            analyticsService.track(AnalyticsEvent.BUILDER_MISSING_SOURCE_VIEWED)
                        }
                        NoCodeArtifactPanel(
                            onAskAssistant = { askAssistantAboutCurrentSource(onCopyAiPrompt, uiState, "Create or repair this worker source in Builder.") },
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight(),
                        )
                    }
                    else -> {
                        // Safe to assert here because the when branch above already saw a non-null
                        // value in this same uiState snapshot.
                        val plugin = uiState.generatedWorkerPlugin!!
                        val versionNumber = plugin.versionNumber
                        // With a version number, the check is exact: the runtime id built from
                        // plugin id and version must be installed. Without one, it falls back to
                        // whether the sidebar lists the plugin id as installed at all.
                        val isInstalled = if (versionNumber != null) {
                            uiState.installedWorkerTypeIds.contains(
                                WorkerVersionKey.runtimeId(plugin.workerPluginId, versionNumber),
                            )
                        } else {
                            uiState.sidebarState.installedPluginIds.contains(plugin.workerPluginId)
                        }
                        // Catalog workers are passed as read-only to the preview panel;
                        // duplicating is the way to get an editable copy.
                        val isCatalog = uiState.isCatalogWorkerSelected
                        CodePreviewPanel(
                            generatedWorkerPlugin = plugin,
                            selectedTab = uiState.selectedTab,
                            buildState = uiState.buildState,
                            isPluginInstalled = isInstalled,
                            availableVersions = uiState.selectedPluginVersions,
                            testState = uiState.testState,
                            testActions = WorkerTestPanelActions(
                                onAddPaths = viewModel::addTestPaths,
                                onRemovePath = viewModel::removeTestPath,
                                onParameterChange = viewModel::setTestParameter,
                                onExecutionPolicyChange = viewModel::setTestExecutionPolicy,
                                onAssertionsChange = viewModel::setTestAssertions,
                                onRun = viewModel::runWorkerTest,
                                onStop = viewModel::stopWorkerTest,
                                onLoadFixture = viewModel::loadTestFixture,
                                onSaveFixture = viewModel::saveTestFixture,
                                onDeleteFixture = viewModel::deleteTestFixture,
                                onSelectReport = viewModel::selectTestReport,
                                onOpenRunFolder = viewModel::openTestRunFolder,
                                onOpenArtifact = viewModel::openTestArtifact,
                                onDatastoreModeChange = viewModel::setTestDatastoreMode,
                                onConfirmLargeDatastoreSnapshot = viewModel::setTestConfirmLargeDatastoreSnapshot,
                                onRefreshDatastoreCandidate = viewModel::refreshTestDatastoreCandidate,
                            ),
                            onTabSelected = viewModel::selectCodeTab,
                            onOpenInExplorer = { uiState.selectedPluginId?.let { viewModel.openPluginFolder(it) } },
                            onVersionSelected = viewModel::selectPluginVersion,
                            onBuildAndInstall = viewModel::checkPrerequisitesAndBuild,
                            onCancelBuild = viewModel::cancelBuild,
                            onClearBuildState = viewModel::clearBuildState,
                            onAskAssistant = { askAssistantAboutCurrentSource(onCopyAiPrompt, uiState, "Help me fix this worker build error.") },
                            catalogReadOnly = isCatalog,
                            onDuplicate = { showDuplicateDialog = true },
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight(),
                        )
                    }
                }
            }
        }
    }
}

/**
 * A centered notice for a selection with no generated source. The prompt button appears only when
 * a callback is given, which the only caller here always does.
 */
@Composable
private fun NoCodeArtifactPanel(
    onAskAssistant: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier,
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "No worker source preview is available yet.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            if (onAskAssistant != null) {
                Spacer(Modifier.height(16.dp))
                TooltipComponents.tooltipButton(
                    onClick = onAskAssistant,
                    tooltip = "Copies a request you can paste into Claude Code, Codex or your AI app",
                ) {
                    Text("Copy AI prompt")
                }
            }
        }
    }
}

/**
 * Builds the prompt text and hands it to the callback; nothing is copied here. Each of id and name
 * prefers the generated plugin's value and falls back to the session's, independently of each
 * other.
 */
private fun askAssistantAboutCurrentSource(
    onCopyAiPrompt: (String) -> Unit,
    uiState: WorkerDesignerUiState,
    prefix: String,
) {
    val plugin = uiState.generatedWorkerPlugin
    val session = uiState.currentSession
    val pluginId = plugin?.workerPluginId ?: session?.pluginId
    val pluginName = plugin?.workerPluginName ?: session?.displayName
    // A leading space is added only when a version label exists. For example, label "v2" gives "
    // v2" and a null label gives an empty string.
    val versionSuffix = plugin?.versionLabel?.let { " $it" }.orEmpty()
    // The detailed message needs both id and name. If either is missing from both plugin and
    // session, only the prefix with a generic instruction is sent.
    val message = if (pluginId != null && pluginName != null) {
        "$prefix It is the Acme worker source \"$pluginName\" ($pluginId$versionSuffix) in my open Acme project."
    } else {
        "$prefix Use Acme's worker source tools."
    }
    onCopyAiPrompt(message)
}
