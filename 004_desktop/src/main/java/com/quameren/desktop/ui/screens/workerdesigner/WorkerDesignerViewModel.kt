/*
 * Backs the worker designer screen by keeping one immutable UI state in a MutableStateFlow. Each
 * public action either rewrites that state through update or launches a coroutine that calls the
 * source manager, the package manager, the plugin loader or the test runner, then merges the
 * outcome back in. The sidebar list, the selected source and version, the test tab and the build
 * setup dialog all live in that one state, so concurrent coroutines must merge rather than replace
 * it. The main path is build-and-install: read the on-disk source, validate it, check the
 * toolchain and JDK, store a draft package version, export it and run Gradle, store the JAR, then
 * load it in place of the running version, with an analytics event for each outcome. Only the
 * newest build job is tracked, and starting another cancels it.
 */
package com.quameren.desktop.ui.screens.workerdesigner

import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quameren.desktop.analytics.AnalyticsBuckets
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.analytics.NoopAnalytics
import com.quameren.desktop.core.HostPlatform
import com.quameren.desktop.data.services.BuildScriptGenerator
import com.quameren.desktop.data.services.GradleWrapperProvider
import com.quameren.desktop.data.services.WorkerSdkProvider
import com.quameren.desktop.data.services.WorkerToolchain
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.usecases.builder.collectWorkerVersionUsages
import com.quameren.desktop.domain.usecases.builder.describeRemainingReferences
import com.quameren.desktop.domain.usecases.workertest.FixtureStore
import com.quameren.desktop.domain.usecases.workertest.WorkerTestAssertion
import com.quameren.desktop.domain.usecases.workertest.WorkerTestDatastoreMode
import com.quameren.desktop.domain.usecases.workertest.WorkerTestRunner
import com.quameren.desktop.domain.workerplugin.DuplicateWorkerUseCase
import com.quameren.desktop.domain.workerplugin.PluginSourceData
import com.quameren.desktop.domain.workerplugin.WorkerPluginMetadata
import com.quameren.desktop.domain.workerplugin.WorkerPluginSourceManager
import com.quameren.desktop.domain.workerplugin.workerSourceRevision
import com.quameren.desktop.mcp.IpekMcpWorkerSourceService
import com.quameren.desktop.mcp.defaultParameter
import com.quameren.desktop.workerplugins.gradle.WorkerGradleBuildRunner
import com.quameren.desktop.workerplugins.identity.CatalogWorkerPolicy
import com.quameren.desktop.workerplugins.identity.WorkerIdResolver
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import com.quameren.desktop.workerplugins.models.LoadedWorkerPlugin
import com.quameren.desktop.workerplugins.models.WorkerPluginLoadResult
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import com.quameren.desktop.workerplugins.packages.WorkerPluginVersionInfo
import com.quameren.workerplugin.sdk.WorkerExecutor
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import com.quameren.workerplugin.sdk.domain.InputSourceKind
import com.quameren.workerplugin.sdk.domain.WorkerExecutionPolicy
import java.awt.Desktop
import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlin.io.deleteRecursively
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * State holder for the Worker Designer screen.
 *
 * @param workflowsProvider Lambda that returns the list of available workflows.
 */
class WorkerDesignerViewModel(
    private val workerPluginManager: WorkerPluginManager,
    private val workerPluginSourceManager: WorkerPluginSourceManager,
    internal val workerPluginPackageManager: WorkerPluginPackageManager,
    internal val analyticsService: AnalyticsTracker = NoopAnalytics,
    private val workflowsProvider: suspend () -> List<Workflow> = { loadWorkflows() },
    private val workerTestRunService: WorkerTestRunner? = null,
    private val workerTestFixtureStore: FixtureStore? = null,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : ViewModel() {

    // Used twice per build. It first checks the bare worker code before any job starts, then
    // checks it again in exportToDirectory together with the generated build script.
    private val generatedWorkerSafetyValidator = GeneratedWorkerSafetyValidator()

    // Built from the same package and source managers this view model uses, so a duplicate shows
    // up in the same listings that listSourceAndPackagedPlugins reads.
    private val duplicateWorkerUseCase: DuplicateWorkerUseCase =
        DuplicateWorkerUseCase(workerPluginPackageManager, workerPluginSourceManager)

    // Internal, so code in the same module can read and write it. Every write in this class goes
    // through update, which reapplies the change on the latest value, so coroutines finishing in
    // any order do not overwrite each other's fields.
    internal val _uiState = MutableStateFlow(WorkerDesignerUiState())
    val uiState: StateFlow<WorkerDesignerUiState> = _uiState.asStateFlow()

    // The only build coroutine that is tracked. buildAndInstallPlugin cancels the previous one
    // before assigning a new one, and cancelBuild cancels it. The cancellation handler compares
    // against this field to tell whether it is still the current build.
    private var buildJob: Job? = null

    // Both collectors run for the life of viewModelScope and stop when the view model is cleared.
    // They only ever replace the fields they own.
    init {
        // Collect loaded plugins
        viewModelScope.launch {
            // The installed set is replaced by the key set of each emission. An id that disappears
            // from the loader's map disappears here too.
            workerPluginManager.loadedPlugins.collect { plugins ->
                _uiState.update { state ->
                    state.copy(installedWorkerTypeIds = plugins.keys)
                }
            }
        }
        // Collect loaded plugin versions
        viewModelScope.launch {
            // Every version the manager has loaded is active, so each loaded plugin id counts
            // toward activePluginIds.
            workerPluginManager.loadedPluginVersions.collect { versions ->
                val activeSet = versions.values.map { it.workerPluginId }.toSet()
                // Only keys already in tabVersionInfo are kept. Each key gets its entry from the
                // new map, or null when that plugin is no longer loaded, and new plugins are not
                // added. For example, tabs {A, B} with versions {A→v3, C→v1} become {A→v3,
                // B→null}.
                _uiState.update { state ->
                    state.copy(
                        activePluginIds = activeSet,
                        tabVersionInfo = state.tabVersionInfo.mapValues { (pluginId, _) ->
                            versions[pluginId]
                        },
                    )
                }
            }
        }
    }

    // Reads the state at call time, so each event carries the selection as it is when tracked, not
    // as it was when a build began. The id prefers the sidebar selection over the generated
    // plugin, and the name prefers the session's display name. Both are null when nothing is
    // selected.
    internal fun builderAnalyticsProperties(): Map<String, Any?> {
        val state = _uiState.value
        val plugin = state.generatedWorkerPlugin
        return mapOf(
            AnalyticsKey.WORKER_PLUGIN_ID.withValue(state.selectedPluginId ?: plugin?.workerPluginId),
            AnalyticsKey.WORKER_PLUGIN_NAME.withValue(state.currentSession?.displayName ?: plugin?.workerPluginName),
            AnalyticsKey.SCREEN.withValue("builder"),
        )
    }

    fun selectCodeTab(tab: CodeTab) {
        _uiState.update { it.copy(selectedTab = tab) }
    }

    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }

    // Only the displayed state changes. A running build job is not cancelled and may later write
    // its own result.
    fun clearBuildState() {
        _uiState.update { it.copy(buildState = BuildState.Idle) }
    }

    /**
     * Loads the list of available worker source plugins (packaged + source directories).
     */
    fun loadPluginList() {
        // Runs on the IO dispatcher because listing reads source folders and package manifests
        // from disk. The loading flag is raised before the listing starts so the sidebar can show
        // progress.
        viewModelScope.launch(ioDispatcher) {
            _uiState.update { it.copy(sidebarState = it.sidebarState.copy(isLoading = true)) }
            runCatching {
                listSourceAndPackagedPlugins()
            }.onSuccess { summaries ->
                _uiState.update {
                    it.copy(
                        sidebarState = it.sidebarState.copy(
                            plugins = summaries,
                            isLoading = false,
                        ),
                    )
                }
            }.onFailure { e ->
                _uiState.update {
                    // On failure the previously shown plugin list stays in place. Only the loading
                    // flag is cleared and the error message is set.
                    it.copy(
                        sidebarState = it.sidebarState.copy(isLoading = false),
                        error = "Failed to load worker sources: ${e.message}",
                    )
                }
            }
        }
    }

    /**
     * Selects the plugin with the given package id.
     */
    fun selectPlugin(packageId: String) {
        // The selection work itself happens in runPluginSelection on the IO dispatcher. This call
        // returns at once.
        viewModelScope.launch(ioDispatcher) {
            runPluginSelection(packageId)
        }
    }

    // Reloads the test setup for the plugin; without a plugin or a runner the test state is cleared.
    fun refreshTestState(pluginId: String?) {
        // Copied into a local so the null check below smart-casts it for use inside the coroutine.
        val runner = workerTestRunService
        // Done synchronously, so the test tab empties at once when there is no plugin or no
        // runner.
        if (pluginId == null || runner == null) {
            _uiState.update { it.copy(testState = WorkerTestUiState()) }
            return
        }
        viewModelScope.launch(ioDispatcher) {
            // May return null when the plugin can't be loaded. In that case the ports, schema,
            // parameters, runtime id, version and snapshot candidate all end up empty or null.
            // Parameters keep only schema fields whose defaultParameter is non-null.
            val plugin = workerPluginManager.getOrLoadPlugin(pluginId)
            // A port accepts folders when its artifact kind is FOLDER, or when user folders are
            // among its allowed sources, even if the kind is something else.
            val ports = plugin?.schema?.effectiveInputPorts().orEmpty().map { port ->
                WorkerTestPortUiModel(
                    id = port.id,
                    label = port.label,
                    kind = port.kind.name,
                    cardinality = port.cardinality.name,
                    required = port.required,
                    acceptedFormats = port.acceptedFormats.map { format -> format.id },
                    acceptsFolders = port.kind == ArtifactKind.FOLDER || InputSourceKind.USER_FOLDER in port.allowedSources,
                )
            }
            // Every refresh resets the inputs the user entered (parameters to the schema's
            // defaults, assertions, selected paths, policy, datastore mode, large-snapshot
            // confirmation, chosen fixture) along with the last report and notice. Switching plugins
            // never carries old input over.
            _uiState.update { state ->
                state.copy(
                    testState = state.testState.copy(
                    targetRuntimeId = plugin?.runtimeWorkerTypeId,
                    versionNumber = plugin?.versionNumber,
                    schema = plugin?.schema,
                    inputPorts = ports,
                    parameters = plugin?.schema?.paramFields.orEmpty()
                        .mapNotNull { field -> field.defaultParameter()?.let { field.propertyName to it } }.toMap(),
                    executionPolicy = WorkerExecutionPolicy(),
                    assertions = emptyList(),
                    fixtures = workerTestFixtureStore?.listFixtures(pluginId).orEmpty(),
                    lastReport = null,
                    fixtureRevision = workerTestFixtureStore?.fixtureRevision(pluginId),
                    selectedFixture = null,
                    driftWarnings = emptyList(),
                    notice = null,
                    selectedPaths = emptyMap(),
                    datastoreMode = WorkerTestDatastoreMode.EMPTY,
                    recentRuns = runCatching { runner.listReports(pluginId) }.getOrDefault(emptyList()),
                    datastoreCandidate = plugin?.let { runCatching { runner.probeSnapshotCandidate(it.runtimeWorkerTypeId) }.getOrNull() },
                    error = null,
                    confirmLargeDatastoreSnapshot = false,
                ),
                )
            }
        }
    }
    // An empty list changes nothing and leaves any error in place. Otherwise the new paths are
    // appended to the port's list and duplicates are dropped in first-seen order. For example, [a,
    // b] plus [b, c] gives [a, b, c]. The test error is cleared.
    fun addTestPaths(portKey: String, paths: List<String>) {
        if (paths.isEmpty()) return
        _uiState.update { state ->
            val existing = state.testState.selectedPaths[portKey].orEmpty()
            state.copy(
                testState = state.testState.copy(
                selectedPaths = state.testState.selectedPaths + (
                        portKey to (existing + paths).distinct()
                        ),
                error = null,
            ),
            )
        }
    }
    // Removing the last path of a port removes the port's key, so the map never holds an empty
    // list. Removing a path that isn't there leaves the contents unchanged.
    fun removeTestPath(portKey: String, path: String) {
        _uiState.update { state ->
            val existing = state.testState.selectedPaths[portKey].orEmpty().filterNot { it == path }
            state.copy(
                testState = state.testState.copy(
                selectedPaths = if (existing.isEmpty()) state.testState.selectedPaths - portKey
                    else state.testState.selectedPaths + (portKey to existing),
            ),
            )
        }
    }
    // Overwrites any earlier value under the same name. The value is stored as given, with no
    // check against the schema field's type.
    fun setTestParameter(name: String, value: Any) {
        _uiState.update { state ->
            state.copy(
                testState = state.testState.copy(
                parameters = state.testState.parameters + (name to value),
            ),
            )
        }
    }
    fun setTestExecutionPolicy(policy: WorkerExecutionPolicy) {
        _uiState.update { state ->
            state.copy(testState = state.testState.copy(executionPolicy = policy))
        }
    }
    // Replaces the whole assertion list rather than merging it with the current one.
    fun setTestAssertions(assertions: List<WorkerTestAssertion>) {
        _uiState.update { state -> state.copy(testState = state.testState.copy(assertions = assertions)) }
    }
    // Any mode change withdraws the large-snapshot confirmation, so the user has to confirm again
    // after switching back.
    fun setTestDatastoreMode(mode: WorkerTestDatastoreMode) {
        _uiState.update { state ->
            state.copy(
                testState = state.testState.copy(
                datastoreMode = mode,
                confirmLargeDatastoreSnapshot = false,
            ),
            )
        }
        // The snapshot candidate is probed again only for the project-snapshot mode. The other
        // modes keep whatever candidate was last stored.
        if (mode == WorkerTestDatastoreMode.PROJECT_SNAPSHOT) {
            refreshTestDatastoreCandidate()
        }
    }
    fun setTestConfirmLargeDatastoreSnapshot(confirmed: Boolean) {
        _uiState.update { state -> state.copy(testState = state.testState.copy(confirmLargeDatastoreSnapshot = confirmed)) }
    }

    // Does nothing without a runner or a target runtime id. The target is captured now so the
    // result can be matched against it later.
    fun refreshTestDatastoreCandidate() {
        val runService = workerTestRunService ?: return
        val targetRuntimeId = _uiState.value.testState.targetRuntimeId ?: return
        viewModelScope.launch(ioDispatcher) {
            // A probe that throws is treated as having no candidate, and null is stored.
            val candidate = runCatching { runService.probeSnapshotCandidate(targetRuntimeId) }
                .getOrNull()
            _uiState.update { state ->
                // Target could have changed while probing; ignore stale result.
                if (state.testState.targetRuntimeId != targetRuntimeId) state
                else state.copy(testState = state.testState.copy(datastoreCandidate = candidate))
            }
        }
    }

    // Does nothing without a runner or a target, or while a run is already marked as running.
    fun runWorkerTest() {
        val runService = workerTestRunService ?: return
        val testState = _uiState.value.testState
        val targetRuntimeId = testState.targetRuntimeId ?: return
        if (testState.isRunning) return

        // bind the run to the source revision of the worker under test and the fixture case hash.
        val sourceRevision = _uiState.value.currentSession?.sourceFolder
            ?.takeIf { it.isDirectory }
            ?.let { workerSourceRevision(it) }
        // Set only when the selected fixture name matches a listed fixture. A stale or absent
        // selection gives a null hash.
        val caseHash = testState.selectedFixture?.let { selectedName ->
            testState.fixtures.firstOrNull { it.name == selectedName }?.caseHash
        }

        // Set synchronously before launching, so a second click sees isRunning and returns. This
        // method never clears the flag itself.
        _uiState.update { state ->
            state.copy(testState = state.testState.copy(isRunning = true, error = null))
        }

        // Passes the snapshot taken before isRunning was set, so the run uses the inputs as they
        // were at the click, even if the user edits them while it runs.
        viewModelScope.launch(ioDispatcher) {
            runWorkerTestBlock(targetRuntimeId, testState, sourceRevision, caseHash, runService)
        }
    }

    // Cancels only a run registered for the current target runtime id. With no such active run,
    // nothing happens.
    fun stopWorkerTest() {
        val runService = workerTestRunService ?: return
        val targetRuntimeId = _uiState.value.testState.targetRuntimeId ?: return
        // Reads the runner's current active-test list once. A run that starts after this read is
        // not seen.
        val activeRun = runService.getActiveTestsState().value
            .firstOrNull { it.runtimeWorkerTypeId == targetRuntimeId }
            ?: return
        runService.cancelTest(activeRun.testRunId)
    }

    /** Selects a test report from the recent-runs list, falling back to the last report. */
    fun selectTestReport(testRunId: String) {
        // An id not in the recent runs falls back to the current lastReport, so the report shown
        // stays unchanged.
        _uiState.update { state ->
            val selected = state.testState.recentRuns.firstOrNull { it.testRunId == testRunId }
                ?: state.testState.lastReport
            state.copy(testState = state.testState.copy(lastReport = selected))
        }
    }

    // Needs a fixture store and a selected plugin, and otherwise returns silently.
    fun loadTestFixture(name: String) {
        val store = workerTestFixtureStore ?: return
        val selectedPluginId = _uiState.value.selectedPluginId ?: return
        viewModelScope.launch(ioDispatcher) {
            // The revision is computed only when the session's source folder exists as a
            // directory, and is null otherwise.
            val result = runCatching {
                val sourceRevision = _uiState.value.currentSession?.sourceFolder
                    ?.takeIf { it.isDirectory }
                    ?.let { workerSourceRevision(it) }
                // The schema hash is found only when a version number is set and the package
                // manifest lists that version. In every other case the store gets null.
                val versionNumber = _uiState.value.testState.versionNumber
                // Schema hash of the package version currently under test, if any.
                val schemaHash = workerPluginPackageManager.getPackage(selectedPluginId)
                    ?.manifest
                    ?.versions
                    ?.firstOrNull { versionNumber != null && it.versionNumber == versionNumber }
                    ?.schemaHash
                // The revision and hash are handed to the store with the fixture name. The drift
                // warnings it returns are shown as they are.
                store.loadFixture(selectedPluginId, name, sourceRevision, schemaHash)
            }
            // Replaces the test inputs with the fixture's. Each input's files and folders are
            // joined into one path list, files first. A fixture without an execution policy falls
            // back to the default policy.
            result.onSuccess { fixture ->
                _uiState.update { state ->
                    state.copy(
                        testState = state.testState.copy(
                            selectedFixture = name,
                            selectedPaths = fixture.inputs.mapValues { it.value.files + it.value.folders },
                            parameters = fixture.case.parameters,
                            executionPolicy = fixture.case.executionPolicy ?: WorkerExecutionPolicy(),
                            assertions = fixture.case.assertions,
                            driftWarnings = fixture.driftWarnings,
                            error = null,
                        ),
                    )
                }
            }
            // A failed load keeps all current test inputs and only sets the error text.
            result.onFailure { error ->
                _uiState.update { state ->
                    state.copy(
                        testState = state.testState.copy(
                            error = "Could not load fixture: ${error.message}",
                        ),
                    )
                }
            }
        }
    }

    // The runtime id falls back to the selected plugin id when no target is set. The test state is
    // captured here, before the coroutine starts.
    fun saveTestFixture(name: String) {
        val store = workerTestFixtureStore ?: return
        val selectedPluginId = _uiState.value.selectedPluginId ?: return
        val testState = _uiState.value.testState
        val runtimeId = testState.targetRuntimeId ?: selectedPluginId
        viewModelScope.launch(ioDispatcher) {
            saveTestFixtureState(selectedPluginId, store, name, runtimeId, testState)
        }
    }

    // The revision is read inside the coroutine from the current state and passed to the store
    // together with the name.
    fun deleteTestFixture(name: String) {
        val store = workerTestFixtureStore ?: return
        val selectedPluginId = _uiState.value.selectedPluginId ?: return
        viewModelScope.launch(ioDispatcher) {
            val expectedRevision = _uiState.value.testState.fixtureRevision
            val result = runCatching {
                store.deleteFixture(selectedPluginId, name, expectedRevision)
            }
            result.onSuccess {
                _uiState.update { state ->
                    val fixtures = store.listFixtures(selectedPluginId)
                    state.copy(
                        testState = state.testState.copy(
                            fixtures = fixtures,
                            fixtureRevision = store.fixtureRevision(selectedPluginId),
                            // Keep the selection unless it was the deleted fixture.
                            selectedFixture = state.testState.selectedFixture.takeIf { it != name },
                            notice = "Deleted fixture '$name'.",
                        ),
                    )
                }
            }
            // On failure the fixture list and selection stay as they were.
            result.onFailure { error ->
                _uiState.update { state ->
                    state.copy(
                        testState = state.testState.copy(
                            error = "Could not delete fixture: ${error.message}",
                        ),
                    )
                }
            }
        }
    }

    // Uses the sidebar selection, or else the generated plugin's id. With neither, the coroutine
    // ends without changing anything.
    fun selectPluginVersion(versionNumber: Int) {
        viewModelScope.launch(ioDispatcher) {
            val pluginId = _uiState.value.selectedPluginId
                ?: _uiState.value.generatedWorkerPlugin?.workerPluginId
                ?: return@launch
            runCatching {
                // Read first, so if this version's source can't be read, nothing on disk is
                // written and only an error is shown.
                val versionSource = workerPluginPackageManager.readVersionSource(pluginId, versionNumber)
                // Catalog workers never get a source folder. Their pluginData stays null, no code
                // is written, and the current session is kept.
                val pluginData = if (CatalogWorkerPolicy.isCatalogWorker(pluginId)) {
                    null
                } else {
                    // For a plugin with only a package, this writes the newest packaged version
                    // out as a source folder before the chosen version replaces its code.
                    loadOrMaterializePluginSource(pluginId)
                }
                pluginData?.let {
                    // Overwrites the source folder's Plugin.kt and build script with the chosen
                    // version, replacing whatever edits were on disk.
                    workerPluginSourceManager.savePluginCode(
                        pluginId = pluginId,
                        pluginCode = versionSource.pluginCode,
                        buildGradleCode = versionSource.buildGradleCode,
                    )
                }
                // Versions, session and plugin list are all gathered inside runCatching, so any
                // one failing reports the whole selection as failed.
                val pluginVersions = loadPluginVersions(pluginId)
                // Forced to HAS_CODE because code was just written into the folder.
                val session = pluginData?.toPluginSession(status = PluginStatus.HAS_CODE)
                val plugins = listSourceAndPackagedPlugins()
                // Collected into one value so the state is updated in a single step after all
                // reads succeed.
                VersionSelection(
                    pluginId = pluginId,
                    session = session,
                    generatedWorkerPlugin = GeneratedWorkerPlugin(
                        workerPluginId = versionSource.manifest.workerPluginId,
                        workerPluginName = versionSource.manifest.displayName,
                        workerPluginCode = versionSource.pluginCode,
                        buildGradleCode = versionSource.buildGradleCode,
                        versionNumber = versionSource.version.versionNumber,
                        changelog = versionSource.version.changelog,
                    ),
                    pluginVersions = pluginVersions,
                    plugins = plugins,
                )
            }.onSuccess { selection ->
                _uiState.update {
                    // A null session, as for catalog workers, keeps the previous session. The
                    // build state goes back to Idle because the shown code changed.
                    it.copy(
                        selectedPluginId = selection.pluginId,
                        currentSession = selection.session ?: it.currentSession,
                        generatedWorkerPlugin = selection.generatedWorkerPlugin,
                        selectedPluginVersions = selection.pluginVersions,
                        // Replaces the plugin list and clears the sidebar's second flag.
                        sidebarState = it.sidebarState.copy(selection.plugins, false),
                        error = null,
                        buildState = BuildState.Idle,
                    )
                }
            }.onFailure { error ->
                _uiState.update { it.copy(error = "Failed to load worker v$versionNumber: ${error.message}") }
            }
        }
    }

    // Opening the dialog always starts with an empty name, even if a name was typed before it was
    // closed.
    fun showNewPluginDialog() {
        _uiState.update {
            it.copy(sidebarState = it.sidebarState.copy(showNewPluginDialog = true, newPluginName = ""))
        }
    }

    fun dismissNewPluginDialog() {
        _uiState.update {
            it.copy(sidebarState = it.sidebarState.copy(showNewPluginDialog = false, newPluginName = ""))
        }
    }

    fun updateNewPluginName(name: String) {
        _uiState.update {
            it.copy(sidebarState = it.sidebarState.copy(newPluginName = name))
        }
    }

    // The name is trimmed. A blank name does nothing and leaves the dialog open.
    fun confirmCreatePlugin() {
        val name = _uiState.value.sidebarState.newPluginName.trim()
        if (name.isBlank()) return
        viewModelScope.launch(ioDispatcher) {
            runCatching {
                // The same template as MCP create_worker_source, so the new source can be built.
                workerPluginSourceManager.createPlugin(name).also { data ->
                    val id = data.metadata.workerPluginId
                    // Writes the default plugin code and build script for the new id and the
                    // trimmed name, replacing whatever createPlugin put there.
                    workerPluginSourceManager.savePluginCode(
                        id,
                        IpekMcpWorkerSourceService.defaultPluginCode(id, name, ""),
                        IpekMcpWorkerSourceService.defaultBuildGradleCode(id),
                    )
                }
            }.onSuccess { data ->
                _uiState.update {
                    // The dialog closes only on success. On failure it stays open and the error is
                    // shown.
                    it.copy(
                        sidebarState = it.sidebarState.copy(
                            showNewPluginDialog = false,
                            newPluginName = "",
                        ),
                    )
                }
                // Each call launches its own coroutine, so the list refresh and the selection may
                // finish in either order.
                loadPluginList()
                selectPlugin(data.metadata.workerPluginId)
            }.onFailure { error ->
                _uiState.update { it.copy(error = "Failed to create worker source: ${error.message}") }
            }
        }
    }

    // Runs fully on the IO dispatcher. Every failure, including the fixture guard below, ends up
    // as one error message.
    fun deletePlugin(pluginId: String) {
        viewModelScope.launch(ioDispatcher) {
            runCatching {
                // A source that still has saved test fixtures must not be deleted.
                val fixtures = workerTestFixtureStore?.listFixtures(pluginId).orEmpty()
                // error throws an IllegalStateException. runCatching catches it, so the user sees
                // this text after the delete-failure prefix and nothing is deleted.
                if (fixtures.isNotEmpty()) {
                    error(
                        "This source has ${fixtures.size} saved test fixture(s). " +
                            "Delete them from the Test tab first."
                    )
                }
                // Runs only after the fixture check passes. The list is then rebuilt so the
                // sidebar no longer shows the deleted source.
                workerPluginSourceManager.deletePlugin(pluginId)
                listSourceAndPackagedPlugins()
            }.onSuccess { plugins ->
                _uiState.update { state ->
                    state.copy(
                        sidebarState = state.sidebarState.copy(plugins = plugins, isLoading = false),
                        selectedPluginId = if (state.selectedPluginId == pluginId) null else state.selectedPluginId,
                        buildState = if (state.selectedPluginId == pluginId) BuildState.Idle else state.buildState,
                        currentSession = if (state.selectedPluginId == pluginId) {
                            // When the deleted plugin was selected, the selection, build state,
                            // session, generated code and test tab are all reset together. Any
                            // other selection is left untouched.
                            null
                        } else {
                            state.currentSession
                        },
                        generatedWorkerPlugin = if (state.selectedPluginId == pluginId) null else state.generatedWorkerPlugin,
                        testState = if (state.selectedPluginId == pluginId) WorkerTestUiState() else state.testState
                    )
                }
            }.onFailure { error ->
                _uiState.update { state ->
                    state.copy(error = "Failed to delete worker source: ${error.message}")
                }
            }
        }
    }

    // The task gets this view model so it can work with the same state. It runs on the IO
    // dispatcher.
    fun openTestRunFolder(runId: String) {
        viewModelScope.launch(ioDispatcher) { openTestRunFolderTask(runId, this@WorkerDesignerViewModel) }
    }

    fun openTestArtifact(runId: String, artifactName: String) {
        viewModelScope.launch(ioDispatcher) { openTestArtifactTask(runId, artifactName, this@WorkerDesignerViewModel) }
    }

    // For a non-catalog worker that has only a package, the lookup below writes a source folder
    // out first, so there is a folder to open.
    fun openPluginFolder(pluginId: String) {
        viewModelScope.launch(ioDispatcher) {
            runCatching {
                // A catalog worker without a source folder gets a message pointing to duplication
                // instead of opening a folder.
                if (loadOrMaterializePluginSource(pluginId) == null && CatalogWorkerPolicy.isCatalogWorker(pluginId)) {
                    error("Acme Store workers have no editable source folder. Duplicate it to get your own copy.")
                }
                val folder = workerPluginSourceManager.getPluginFolder(pluginId)
                // When the folder doesn't exist or the desktop can't open folders, nothing happens
                // and no error is shown.
                if (folder.exists() && Desktop.isDesktopSupported()) {
                    Desktop.getDesktop().open(folder)
                }
            }.onFailure { error ->
                _uiState.update { it.copy(error = "Failed to open folder: ${error.message}") }
            }
        }
    }

    // Does nothing when no code has been generated. A catalog worker gets the read-only error and
    // no checks run.
    fun checkPrerequisitesAndBuild() {
        val generated = _uiState.value.generatedWorkerPlugin ?: return
        if (refuseCatalogWorkerBuild(generated.workerPluginId)) return
        viewModelScope.launch {
            val jdkStatus = checkJdkStatus()
            val gradleStatus = checkGradleStatus()
            // Only two Installed statuses build at once. A Downloaded Gradle is accepted later, by
            // checkAndAutoBuild.
            if (jdkStatus is JdkStatus.Installed && gradleStatus is GradleStatus.Installed) {
                buildAndInstallPlugin()
            } else {
                // Otherwise the setup dialog opens with both statuses, so the user sees which
                // prerequisite is missing.
                _uiState.update { state ->
                    state.copy(
                        buildSetupState = BuildSetupState(
                            showDialog = true,
                            jdkStatus = jdkStatus,
                            gradleStatus = gradleStatus
                        )
                    )
                }
            }
        }
    }

    // Shows Checking while the probe runs on the IO dispatcher, stores the result, and then starts
    // the build if both prerequisites are now ready.
    fun recheckJdk() {
        viewModelScope.launch {
            _uiState.update { state ->
                state.copy(buildSetupState = state.buildSetupState.copy(jdkStatus = JdkStatus.Checking))
            }
            val status = checkJdkStatus()
            _uiState.update { state ->
                state.copy(buildSetupState = state.buildSetupState.copy(jdkStatus = status))
            }
            checkAndAutoBuild()
        }
    }

    /**
     * Downloads Gradle in the background.
     */
    fun downloadGradle() {
        viewModelScope.launch {
            // The version is read before the status changes, so the Downloading status shows the
            // version being fetched.
            val gradleVersion = getGradleVersionFromWrapper()

            _uiState.update {
                it.copy(
                    buildSetupState = it.buildSetupState.copy(
                        gradleStatus = GradleStatus.Downloading(gradleVersion)
                    )
                )
            }

            // Runs on the IO dispatcher. The result carries a success flag and an error used for
            // the status.
            val result = triggerGradleDownload()

            _uiState.update {
                it.copy(
                    buildSetupState = it.buildSetupState.copy(
                        gradleStatus = if (result.success) {
                            GradleStatus.Downloaded(gradleVersion)
                        } else {
                            GradleStatus.Error(result.error)
                        }
                    )
                )
            }

            // A failed download leaves the dialog open with the error status and does not build.
            if (result.success) checkAndAutoBuild()
        }
    }

    /**
     * Closes the setup dialog and starts the build.
     */
    fun buildAnyway() {
        // Closing the dialog does not skip the safety checks. buildAndInstallPlugin still
        // validates, checks the toolchain and the JDK, and can stop with an error.
        dismissSetupDialog()
        buildAndInstallPlugin()
    }

    // Replaces the whole setup state, so the stored JDK and Gradle statuses are dropped as well.
    fun dismissSetupDialog() {
        _uiState.update { it.copy(buildSetupState = BuildSetupState(showDialog = false)) }
    }

    // With no active job, nothing is tracked or changed.
    fun cancelBuild() {
        if (buildJob?.isActive != true) return
        analyticsService.track(
            AnalyticsEvent.BUTTON_CLICKED,
            builderAnalyticsProperties() + mapOf(AnalyticsKey.BUTTON_ID to "cancel_generated_worker_build")
        )
        // Cancellation reaches the job's cancellation handler, which marks the draft version
        // failed and deletes the temporary directory.
        buildJob?.cancel()
        // Only a Building state goes back to Idle, so an Error or a result that is already shown
        // stays visible.
        _uiState.update {
            it.copy(
                buildState = if (it.buildState is BuildState.Building) BuildState.Idle else it.buildState
            )
        }
    }

    private fun showSdkMismatch(message: String) {
        _uiState.update { it.copy(buildState = BuildState.Error(message)) }
    }

    // Returns true after putting the read-only message into the build state, and callers stop
    // there. The message uses the canonical base id.
    private fun refuseCatalogWorkerBuild(pluginId: String): Boolean {
        if (!CatalogWorkerPolicy.isCatalogWorker(pluginId)) return false

        _uiState.update {
            it.copy(
                buildState = BuildState.Error(
                    CatalogWorkerPolicy.readOnlyMessage(WorkerIdResolver.canonicalBasePluginId(pluginId))
                )
            )
        }
        return true
    }

    // Does nothing without a selected plugin.
    fun duplicateSelectedWorker(newPluginId: String, newDisplayName: String) {
        val current = _uiState.value
        val selectedId = current.selectedPluginId ?: return
        // Prefers the version of the generated plugin, or else the highest listed version. For
        // example, versions [1, 3, 2] give 3.
        val version = current.generatedWorkerPlugin?.versionNumber
            ?: current.selectedPluginVersions.maxOfOrNull { it.versionNumber }
        // Tracked before the version check, so the click is counted even when duplication is
        // refused.
        analyticsService.track(
            AnalyticsEvent.BUTTON_CLICKED,
            builderAnalyticsProperties() + mapOf(AnalyticsKey.BUTTON_ID to "duplicate_worker")
        )
        if (version == null) {
            _uiState.update { it.copy(error = "This worker has no installed version to duplicate.") }
            return
        }
        viewModelScope.launch(ioDispatcher) {
            // On success the copy is selected, which launches a separate coroutine. A failure
            // shows the reason returned by the use case.
            when (val result = duplicateWorkerUseCase.duplicate(selectedId, version, newPluginId, newDisplayName)) {
                is DuplicateWorkerUseCase.Result.Duplicated -> selectPlugin(result.newPluginId)
                is DuplicateWorkerUseCase.Result.Failed -> _uiState.update { it.copy(error = result.reason) }
            }
        }
    }

    /**
     * Build Gradle project + Install: full pipeline.
     * Validate code → check toolchain and JDK → export files → Gradle build → find JAR →
     * store the JAR as a package version → load via WorkerPluginManager.
     */
    fun buildAndInstallPlugin() {
        // With nothing generated yet, the call does nothing and tracks nothing. The source is built
        // as it is on disk now, with edits made since it was selected (in an editor or over MCP).
        val stored = _uiState.value.generatedWorkerPlugin ?: return
        // The source folder from the current session. Without a session, the stored code is built
        // as it is.
        val folder = _uiState.value.currentSession?.sourceFolder
        // Each file is read only if it exists as a regular file. For example, if only Plugin.kt
        // exists on disk, it replaces the stored worker code while the stored build script is
        // kept.
        val plugin = stored.copy(
            workerPluginCode = folder?.resolve("src/main/kotlin/Plugin.kt")?.takeIf { it.isFile }?.readText() ?: stored.workerPluginCode,
            buildGradleCode = folder?.resolve("build.gradle.kts")?.takeIf { it.isFile }?.readText() ?: stored.buildGradleCode,
        )
        // Checked after reading from disk, so a catalog worker is refused whatever its folder
        // holds. Nothing is tracked in that case.
        if (refuseCatalogWorkerBuild(plugin.workerPluginId)) return
        // The start time feeds every duration bucket tracked later, including those for
        // cancellation and runtime errors.
        val startedAt = System.currentTimeMillis()
        analyticsService.track(
            AnalyticsEvent.BUTTON_CLICKED,
            builderAnalyticsProperties() + mapOf(
                AnalyticsKey.BUTTON_ID to "build_and_install_generated_worker",
                AnalyticsKey.WORKER_PLUGIN_ID to plugin.workerPluginId,
                AnalyticsKey.WORKER_PLUGIN_NAME to plugin.workerPluginName
            )
        )

        // This first pass checks the worker code and its parsed schema only. The generated build
        // script is checked later, in exportToDirectory.
        val validationReport = generatedWorkerSafetyValidator.validate(
            source = plugin.workerPluginCode,
            schema = WorkerPluginCodeParser.parse(plugin.workerPluginCode)
        )
        analyticsService.track(
            AnalyticsEvent.GENERATED_WORKER_VALIDATION_COMPLETED,
            builderAnalyticsProperties() + mapOf(
                AnalyticsKey.WORKER_PLUGIN_ID to plugin.workerPluginId,
                AnalyticsKey.WORKER_PLUGIN_NAME to plugin.workerPluginName,
                AnalyticsKey.VALIDATION_STATUS to if (validationReport.hasBlockingIssues) "blocked" else "passed",
                AnalyticsKey.WARNING_COUNT_BUCKET to AnalyticsBuckets.bucket(validationReport.warnings.size),
                AnalyticsKey.BLOCKED to validationReport.hasBlockingIssues
            )
        )
        // Validation stops the build before anything is stored or any job starts, so no draft
        // version exists yet.
        if (validationReport.hasBlockingIssues) {
            val errorMsg = validationReport.toBuildErrorMessage()
            analyticsService.track(
                AnalyticsEvent.GENERATED_WORKER_BUILD_FAILED,
                builderAnalyticsProperties() + mapOf(
                    AnalyticsKey.WORKER_PLUGIN_ID to plugin.workerPluginId,
                    AnalyticsKey.WORKER_PLUGIN_NAME to plugin.workerPluginName,
                    AnalyticsKey.ERROR_CATEGORY to "safety_validation",
                    AnalyticsKey.ERROR_MESSAGE_SANITIZED to errorMsg,
                    AnalyticsKey.FAILED_STAGE to "validate"
                )
            )
            _uiState.update { it.copy(buildState = BuildState.Error(errorMsg, errorMsg)) }
            return
        }
        // Called again here instead of reusing the setup dialog's result, because this method can
        // also be reached directly.
        val toolchainStatus = WorkerToolchain.status()
        if (toolchainStatus is WorkerToolchain.Status.Broken) {
            analyticsService.track(
                AnalyticsEvent.GENERATED_WORKER_BUILD_FAILED,
                builderAnalyticsProperties() + mapOf(
                    AnalyticsKey.WORKER_PLUGIN_ID to plugin.workerPluginId,
                    AnalyticsKey.WORKER_PLUGIN_NAME to plugin.workerPluginName,
                    AnalyticsKey.ERROR_CATEGORY to "environment",
                    AnalyticsKey.ERROR_MESSAGE_SANITIZED to toolchainStatus.failure.toolsStatus.message,
                    AnalyticsKey.FAILED_STAGE to "toolchain",
                    AnalyticsKey.GRADLE_SOURCE to "bundled",
                    AnalyticsKey.TOOLCHAIN_FAILURE to toolchainStatus.failure.toolsStatus.code
                )
            )
            _uiState.update {
                it.copy(buildState = BuildState.Error(toolchainStatus.failure.summary, toolchainStatus.failure.summary))
            }
            return
        }

        // JDK precheck
        if (!isJdkAvailable()) {
            // A missing JDK is only possible when no bundled toolchain exists; see isJdkAvailable.
            analyticsService.track(
                AnalyticsEvent.GENERATED_WORKER_BUILD_FAILED,
                builderAnalyticsProperties() + mapOf(
                    AnalyticsKey.WORKER_PLUGIN_ID to plugin.workerPluginId,
                    AnalyticsKey.WORKER_PLUGIN_NAME to plugin.workerPluginName,
                    AnalyticsKey.ERROR_CATEGORY to "environment",
                    AnalyticsKey.ERROR_MESSAGE_SANITIZED to "JDK 21+ not available",
                    AnalyticsKey.FAILED_STAGE to "jdk_check"
                )
            )
            _uiState.update {
                it.copy(buildState = BuildState.Error("JDK 21+ required. Install from https://adoptium.net/ and ensure JAVA_HOME is set."))
            }
            return
        }

        // Building is set synchronously before the job starts, so the UI shows progress at once.
        _uiState.update { it.copy(buildState = BuildState.Building) }
        analyticsService.track(
            AnalyticsEvent.GENERATED_WORKER_BUILD_STARTED,
            builderAnalyticsProperties() + mapOf(
                AnalyticsKey.WORKER_PLUGIN_ID to plugin.workerPluginId,
                AnalyticsKey.WORKER_PLUGIN_NAME to plugin.workerPluginName,
                AnalyticsKey.JDK_DETECTED to true,
                AnalyticsKey.GRADLE_SOURCE to WorkerToolchain.statusLabel(toolchainStatus)
            )
        )
        // Cancels any earlier build. By the time its cancellation handler runs, buildJob already
        // points to the new job, so the handler leaves the new Building state alone.
        buildJob?.cancel()
        buildJob = viewModelScope.launch(ioDispatcher) {
            // Stays null until the temporary directory exists, so the error handlers delete it
            // only if it was created.
            var tempDir: File? = null
            // Set while the draft is unbuilt, so a failure in between marks that version failed.
            var draftVersion: Int? = null
            try {
                // A blank changelog gets a fixed default text.
                val buildChangelog = plugin.changelog.ifBlank { "Generated worker update" }
                // The draft is created before the build, so a version number exists for failure
                // marking and for the exported version label.
                val createdVersion = workerPluginPackageManager.createDraftVersion(
                    workerPluginId = plugin.workerPluginId,
                    workerPluginName = plugin.workerPluginName,
                    workerPluginCode = plugin.workerPluginCode,
                    buildGradleCode = plugin.buildGradleCode,
                    changelog = buildChangelog,
                    versionNumber = plugin.versionNumber,
                    readme = plugin.readme
                )
                // Set from here until the JAR is stored. The exception handlers use it to mark
                // this draft version failed.
                draftVersion = createdVersion.versionNumber
                // The plugin carries the assigned version number and changelog from here on, and
                // every later step uses it.
                val currentPlugin = plugin.copy(
                    versionNumber = createdVersion.versionNumber,
                    changelog = createdVersion.changelog
                )
                val selectedVersionLabel = createdVersion.versionLabel
                // Shows the assigned version in the UI on the main thread before the long Gradle
                // build starts.
                withContext(Dispatchers.Main) {
                    applyBuiltPlugin(currentPlugin)
                }

                // The project goes in a subfolder named "plugin" inside a fresh temporary
                // directory, and that whole directory is deleted afterwards.
                val buildDir = Files.createTempDirectory("examplecorp-worker-build").toFile()
                tempDir = buildDir
                val workerProjectDir = File(buildDir, "plugin")

                // Export generated files to temp directory
                exportToDirectory(currentPlugin, workerProjectDir, selectedVersionLabel)

                // Copy Gradle wrapper
                copyGradleWrapper(workerProjectDir)

                // Run Gradle build
                val buildResult = runGradleBuild(workerProjectDir)

                // A failed Gradle build is recorded in analytics, shown to the user and stored on
                // the version. It returns without throwing, so the exception handlers don't run.
                if (!buildResult.success) {
                    val toolchainFailure = buildResult.toolchainFailure
                    analyticsService.track(
                        AnalyticsEvent.GENERATED_WORKER_BUILD_FAILED,
                        builderAnalyticsProperties() + mapOf(
                            AnalyticsKey.WORKER_PLUGIN_ID to currentPlugin.workerPluginId,
                            AnalyticsKey.WORKER_PLUGIN_NAME to currentPlugin.workerPluginName,
                            AnalyticsKey.WORKER_VERSION to createdVersion.versionNumber,
                            AnalyticsKey.ERROR_CATEGORY to if (toolchainFailure != null) "environment" else "gradle",
                            AnalyticsKey.ERROR_MESSAGE_SANITIZED to (toolchainFailure?.message ?: buildResult.error),
                            AnalyticsKey.FAILED_STAGE to if (toolchainFailure != null) "toolchain" else "gradle_build",
                            AnalyticsKey.GRADLE_SOURCE to buildResult.gradleSource,
                            AnalyticsKey.TOOLCHAIN_FAILURE to toolchainFailure?.code,
                            AnalyticsKey.DURATION_BUCKET to AnalyticsBuckets.bucket(System.currentTimeMillis() - startedAt)
                        )
                    )
                    // Toolchain failures are shown in full. Gradle errors longer than 200
                    // characters are cut: a 500-character error shows a prefix, its first 200
                    // characters and "...". The full text is stored on the version.
                    val errorMsg = if (toolchainFailure != null) {
                        buildResult.error
                    } else if (buildResult.error.length > 200) {
                        "Gradle build failed:\n${buildResult.error.take(200)}..."
                    } else {
                        buildResult.error
                    }
                    withContext(Dispatchers.Main) {
                        showBuildFailure(errorMsg, buildResult)
                    }
                    workerPluginPackageManager.markVersionBuildFailed(
                        workerPluginId = currentPlugin.workerPluginId,
                        versionNumber = createdVersion.versionNumber,
                        error = buildResult.error
                    )
                    // Re-reads the version list so the failed version's status is visible in the
                    // selector.
                    refreshSelectedPluginVersions(currentPlugin.workerPluginId)
                    buildDir.deleteRecursively()
                    return@launch
                }

                // Find built JAR
                val libsDir = File(workerProjectDir, "build/libs")
                // Picks the first .jar in build/libs whose name doesn't contain "sources". If the
                // folder is missing, listFiles returns null and so does this search.
                val jarFile = libsDir.listFiles { f -> f.extension == "jar" && !f.name.contains("sources") }
                    ?.firstOrNull()

                if (jarFile == null) {
                    analyticsService.track(
                        AnalyticsEvent.GENERATED_WORKER_BUILD_FAILED,
                        builderAnalyticsProperties() + mapOf(
                            AnalyticsKey.WORKER_PLUGIN_ID to currentPlugin.workerPluginId,
                            AnalyticsKey.WORKER_PLUGIN_NAME to currentPlugin.workerPluginName,
                            AnalyticsKey.WORKER_VERSION to createdVersion.versionNumber,
                            AnalyticsKey.ERROR_CATEGORY to "packaging",
                            AnalyticsKey.ERROR_MESSAGE_SANITIZED to "JAR not found after build",
                            AnalyticsKey.FAILED_STAGE to "find_jar",
                            AnalyticsKey.DURATION_BUCKET to AnalyticsBuckets.bucket(System.currentTimeMillis() - startedAt)
                        )
                    )
                    withContext(Dispatchers.Main) {
                        showJarNotFound()
                    }
                    buildDir.deleteRecursively()
                    return@launch
                }

                // Stores the built JAR with the exact code and build script that produced it, plus
                // the Gradle output.
                workerPluginPackageManager.addBuiltJar(
                    workerPluginId = currentPlugin.workerPluginId,
                    workerPluginName = currentPlugin.workerPluginName,
                    versionNumber = createdVersion.versionNumber,
                    builtJarFile = jarFile,
                    workerPluginCode = currentPlugin.workerPluginCode,
                    buildGradleCode = currentPlugin.buildGradleCode,
                    changelog = currentPlugin.changelog.ifBlank { "Built $selectedVersionLabel" },
                    buildOutput = buildResult.output,
                    readme = currentPlugin.readme
                )
                // Cleared once the JAR is stored, so an exception while loading no longer marks
                // this version failed.
                draftVersion = null
                refreshSelectedPluginVersions(currentPlugin.workerPluginId)
                // Computed before loading. A failure to read the workflows gives no notice instead
                // of failing the build.
                val outdatedNotice = outdatedWorkflowsNotice(
                    workerPluginId = currentPlugin.workerPluginId,
                    currentVersionNumber = createdVersion.versionNumber
                )

                // Load the new version in place of the currently loaded package.
                when (val loadResult = workerPluginManager.replacePackageVersion(
                    pluginId = currentPlugin.workerPluginId,
                    versionNumber = createdVersion.versionNumber
                )) {
                    is WorkerPluginLoadResult.Success -> {
                        // A fresh load and an AlreadyLoaded result both count as success. They
                        // differ only in which success message is shown.
                        recordBuildSuccess(
                            plugin = currentPlugin,
                            versionNumber = createdVersion.versionNumber,
                            workerPluginId = loadResult.workerPlugin.workerPluginId,
                            startedAt = startedAt
                        )
                        withContext(Dispatchers.Main) {
                            showBuildSuccess(
                                buildPlugin = currentPlugin,
                                versionLabel = selectedVersionLabel,
                                outdatedWorkflowsNotice = outdatedNotice
                            )
                        }
                    }
                    is WorkerPluginLoadResult.AlreadyLoaded -> {
                        recordBuildSuccess(
                            plugin = currentPlugin,
                            versionNumber = createdVersion.versionNumber,
                            workerPluginId = loadResult.workerPluginId,
                            startedAt = startedAt
                        )
                        withContext(Dispatchers.Main) {
                            showBuildSuccessAgain(
                                buildPlugin = currentPlugin,
                                versionLabel = selectedVersionLabel,
                                outdatedWorkflowsNotice = outdatedNotice
                            )
                        }
                    }
                    is WorkerPluginLoadResult.Failure -> {
                        // The JAR stays stored even when loading fails. Only analytics and the
                        // shown error record the failure.
                        recordBuildFailure(
                            plugin = currentPlugin,
                            versionNumber = createdVersion.versionNumber,
                            stage = "install",
                            message = loadResult.message,
                            phase = "load_package",
                            startedAt = startedAt,
                            errorType = loadResult.error::class.simpleName
                        )
                        withContext(Dispatchers.Main) {
                            showLoadFailure(loadResult)
                        }
                    }
                    is WorkerPluginLoadResult.IncompatibleSdk -> {
                        // Both SDK versions go into the message, which is tracked and then shown
                        // as the build error.
                        val message = "SDK version mismatch: plugin requires ${loadResult.requiredSdk}, app has ${loadResult.currentSdk}"
                        recordBuildFailure(
                            plugin = currentPlugin,
                            versionNumber = createdVersion.versionNumber,
                            stage = "sdk_incompatible",
                            message = message,
                            phase = "load_package",
                            startedAt = startedAt
                        )
                        withContext(Dispatchers.Main) {
                            showSdkMismatch(message)
                        }
                    }
                }
                // The Test tab moves to the version now loaded.
                refreshTestState(currentPlugin.workerPluginId)
                // Reached after every load outcome. The Test tab is refreshed for the plugin
                // first, then the temporary directory is deleted.
                buildDir.deleteRecursively()
            } catch (e: CancellationException) {
                // Deleting files doesn't suspend, so it runs even though the coroutine is already
                // cancelled.
                tempDir?.deleteRecursively()
                // NonCancellable lets the suspending calls finish. Without it, they would throw
                // again right away because the job is cancelled.
                draftVersion?.let { version ->
                    withContext(NonCancellable) {
                        runCatching { workerPluginPackageManager.markVersionBuildFailed(plugin.workerPluginId, version, "Build cancelled") }
                        refreshSelectedPluginVersions(plugin.workerPluginId)
                    }
                }
                // Compares identity with the job running this block. A newer build that has
                // already replaced buildJob makes this false.
                val isCurrentBuild = buildJob === this.coroutineContext[Job]
                analyticsService.track(
                    AnalyticsEvent.GENERATED_WORKER_BUILD_FAILED,
                    builderAnalyticsProperties() + mapOf(
                        AnalyticsKey.WORKER_PLUGIN_ID to plugin.workerPluginId,
                        AnalyticsKey.WORKER_PLUGIN_NAME to plugin.workerPluginName,
                        AnalyticsKey.ERROR_CATEGORY to "cancelled",
                        AnalyticsKey.ERROR_TYPE to e::class.simpleName,
                        AnalyticsKey.ERROR_MESSAGE_SANITIZED to "Builder build cancelled",
                        AnalyticsKey.FAILED_STAGE to "gradle_build",
                        AnalyticsKey.DURATION_BUCKET to AnalyticsBuckets.bucket(System.currentTimeMillis() - startedAt)
                    )
                )
                _uiState.update {
                    // The state returns to Idle only if this is still the current build and it
                    // still shows Building, so an Error, a result or a newer build is kept.
                    if (isCurrentBuild && it.buildState is BuildState.Building) it.copy(buildState = BuildState.Idle) else it
                }
                // Rethrown so the coroutine still ends as cancelled instead of completing
                // normally.
                throw e
            } catch (e: Exception) {
                // Catches any other failure, including the exception thrown by exportToDirectory
                // when the second validation blocks.
                tempDir?.deleteRecursively()
                // The job isn't cancelled here, so the suspending refresh runs without
                // NonCancellable. A failure to mark the version failed is ignored.
                draftVersion?.let { version ->
                    runCatching { workerPluginPackageManager.markVersionBuildFailed(plugin.workerPluginId, version, e.message ?: e.toString()) }
                    refreshSelectedPluginVersions(plugin.workerPluginId)
                }
                analyticsService.track(
                    AnalyticsEvent.GENERATED_WORKER_BUILD_FAILED,
                    builderAnalyticsProperties() + mapOf(
                        AnalyticsKey.WORKER_PLUGIN_ID to plugin.workerPluginId,
                        AnalyticsKey.WORKER_PLUGIN_NAME to plugin.workerPluginName,
                        AnalyticsKey.ERROR_CATEGORY to "runtime",
                        AnalyticsKey.ERROR_TYPE to e::class.simpleName,
                        AnalyticsKey.ERROR_MESSAGE_SANITIZED to e.message,
                        AnalyticsKey.FAILED_STAGE to "build_install",
                        AnalyticsKey.DURATION_BUCKET to AnalyticsBuckets.bucket(System.currentTimeMillis() - startedAt)
                    )
                )
                // Shown on the main thread after the draft is marked and the failure is tracked.
                withContext(Dispatchers.Main) {
                    showBuildError(e)
                }
            }
        }
    }

    /**
     * Builds the notice about workflows that reference the worker. If loading the workflows
     * fails, no workflows are assumed.
     */
    private suspend fun outdatedWorkflowsNotice(workerPluginId: String, currentVersionNumber: Int): String? {
        // Any failure while loading or scanning workflows becomes an empty list, so the notice
        // then depends only on describeRemainingReferences with no references.
        val workflows = runCatching { collectWorkerVersionUsages(workflowsProvider(), workerPluginId) }.getOrNull().orEmpty()
        return describeRemainingReferences(workflows, currentVersionNumber)
    }

    // Tracks up to three events: build completed, a fingerprint of the loaded plugin, and
    // installed. The fix-loop bucket is always that of zero.
    private suspend fun recordBuildSuccess(plugin: GeneratedWorkerPlugin, versionNumber: Int, workerPluginId: String, startedAt: Long) {
        analyticsService.track(
            AnalyticsEvent.GENERATED_WORKER_BUILD_COMPLETED,
            builderAnalyticsProperties() + mapOf(
                AnalyticsKey.WORKER_PLUGIN_ID.toPair(plugin.workerPluginId),
                AnalyticsKey.WORKER_PLUGIN_NAME.toPair(plugin.workerPluginName),
                AnalyticsKey.WORKER_VERSION.toPair(versionNumber),
                AnalyticsKey.DURATION_BUCKET.toPair(AnalyticsBuckets.bucket(System.currentTimeMillis() - startedAt)),
                AnalyticsKey.FIX_LOOP_COUNT_BUCKET.toPair(AnalyticsBuckets.bucket(0)),
            ),
        )
        // The fingerprint is tracked only when the loader has the plugin under the id from the
        // load result. A readme is attached only if it is non-blank.
        workerPluginManager.getPlugin(workerPluginId)?.let { loaded ->
            val readme = workerPluginPackageManager.readPackageReadme(plugin.workerPluginId)?.takeIf { it.isNotBlank() }
            analyticsService.track(
                AnalyticsEvent.WORKER_FINGERPRINT_CAPTURED,
                AnalyticsBuckets.pluginProperties(loaded, "ai_generated") + mapOf(
                    AnalyticsKey.TRIGGER.toPair("generated_worker_build"),
                ) + listOfNotNull(readme?.let { AnalyticsKey.WORKER_README.toPair(it) }),
            )
        }
        // The category is the text after the last dot of the plugin id. For example, "a.b.c" gives
        // "c", and an id without a dot is used whole.
        analyticsService.track(
            AnalyticsEvent.GENERATED_WORKER_INSTALLED,
            builderAnalyticsProperties() + mapOf(
                AnalyticsKey.WORKER_PLUGIN_ID.toPair(plugin.workerPluginId),
                AnalyticsKey.WORKER_PLUGIN_NAME.toPair(plugin.workerPluginName),
                AnalyticsKey.WORKER_DEFINITION_ID.toPair(workerPluginId),
                AnalyticsKey.WORKER_CATEGORY.toPair(plugin.workerPluginId.substringAfterLast('.')),
                AnalyticsKey.WORKER_VERSION.toPair(versionNumber),
            ),
        )
    }

    // The stage goes to the error category and the phase to the failed stage, so callers pass them
    // in that order.
    private fun recordBuildFailure(
        plugin: GeneratedWorkerPlugin,
        versionNumber: Int,
        stage: String,
        message: String?,
        phase: String,
        startedAt: Long,
        errorType: String? = null,
    ) {
        analyticsService.track(
            AnalyticsEvent.GENERATED_WORKER_BUILD_FAILED,
            builderAnalyticsProperties() + mapOf(
                AnalyticsKey.WORKER_PLUGIN_ID.toPair(plugin.workerPluginId),
                AnalyticsKey.WORKER_PLUGIN_NAME.toPair(plugin.workerPluginName),
                AnalyticsKey.WORKER_VERSION.toPair(versionNumber),
                AnalyticsKey.ERROR_CATEGORY.toPair(stage),
                AnalyticsKey.ERROR_TYPE.toPair(errorType),
                AnalyticsKey.ERROR_MESSAGE_SANITIZED.toPair(message),
                AnalyticsKey.FAILED_STAGE.toPair(phase),
                AnalyticsKey.DURATION_BUCKET.toPair(AnalyticsBuckets.bucket(System.currentTimeMillis() - startedAt)),
            ),
        )
    }

    /**
     * Once both JDK and Gradle are ready, dismisses the setup dialog and starts the
     * build and install.
     */
    private fun checkAndAutoBuild() {
        // Reads the dialog's stored statuses, not a fresh probe. This is the only place where a
        // Downloaded Gradle counts as ready.
        val s = _uiState.value.buildSetupState
        val jdkReady = s.jdkStatus is JdkStatus.Installed
        val gradleReady = s.gradleStatus is GradleStatus.Installed || s.gradleStatus is GradleStatus.Downloaded
        if (jdkReady && gradleReady) {
            dismissSetupDialog()
            buildAndInstallPlugin()
        }
    }

    // ── JDK detection ────────────────────────────────────────────────────────────────────────────

    private suspend fun checkJdkStatus(): JdkStatus = withContext(ioDispatcher) {
        // A bundled toolchain decides on its own. Only NotBundled falls through to probing a local
        // javac. An Available toolchain without a Java version is reported as "bundled".
        when (val toolchainStatus = WorkerToolchain.status()) {
            is WorkerToolchain.Status.Available ->
                JdkStatus.Installed(toolchainStatus.installed.javaVersion ?: "bundled", toolchainStatus.installed.javaHome.absolutePath)
            is WorkerToolchain.Status.Broken ->
                JdkStatus.Error(toolchainStatus.failure.summary)
            WorkerToolchain.Status.NotBundled -> {
                // Tries JAVA_HOME first, then javac on the PATH. Any exception while probing gives
                // NotFound.
                try {
                    val javaHome = System.getenv("JAVA_HOME")
                    if (javaHome != null) {
                        val javacFile = File(File(javaHome, "bin"), HostPlatform.executableName("javac"))
                        if (javacFile.exists()) {
                            val version = getJavaVersionFromExe(javacFile)
                            // When JAVA_HOME has a javac, its result is final. A too-old JDK there
                            // is reported, and PATH isn't tried.
                            return@withContext jdkStatusForVersion(version, javaHome)
                        }
                    }
                    // Stderr is merged into stdout so the version text is captured whichever
                    // stream javac writes it to.
                    val process = ProcessBuilder(HostPlatform.executableName("javac"), "-version")
                        .redirectErrorStream(true).start()
                    // All output is read before waiting for exit, so a full output pipe can't
                    // block the process.
                    val output = process.inputStream.bufferedReader().readText()
                    if (process.waitFor() == 0) {
                        val version = parseJdkVersionFromOutput(output)
                        // The reported location is the running JVM's java.home property, or a
                        // placeholder when it is unset.
                        jdkStatusForVersion(version, System.getProperty("java.home") ?: "System PATH")
                    } else JdkStatus.NotFound
                } catch (_: Exception) { JdkStatus.NotFound }
            }
        }
    }

    // Reads the first version that javac prints, ignoring the exit code. Any exception gives
    // "unknown", which jdkStatusForVersion then reports as unparsable.
    private fun getJavaVersionFromExe(javac: File): String {
        return try {
            val process = ProcessBuilder(javac.absolutePath, "-version").redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            process.waitFor()
            parseJdkVersionFromOutput(output)
        } catch (_: Exception) {
            "unknown"
        }
    }

    // If parseJdkMajorVersion gives 17, the result is an Error naming the version and location. 21
    // or above gives Installed, and null gives a parse error.
    private fun jdkStatusForVersion(version: String, location: String): JdkStatus {
        val major = parseJdkMajorVersion(version)
        return when {
            major == null -> JdkStatus.Error("JDK version could not be parsed at $location.")
            major < 21 -> JdkStatus.Error("Found JDK $version at $location, but JDK 21+ is required.")
            else -> JdkStatus.Installed(version, location)
        }
    }
    // ── Gradle detection ─────────────────────────────────────────────────────────────────────────

    private suspend fun checkGradleStatus(): GradleStatus {
        return withContext(ioDispatcher) {
            checkGradleStatusBlock()
        }
    }

    // Reads the wrapper properties under the working directory. The regex takes the version
    // between "gradle-" and the next dash, so a distribution named gradle-9.1-bin.zip gives 9.1. A
    // missing file or no match falls back to the built-in default.
    private fun getGradleVersionFromWrapper(): String {
        val wrapperProps = File(System.getProperty("user.dir"), "gradle/wrapper/gradle-wrapper.properties")
        if (!wrapperProps.exists()) return "8.14.3"
        val content = wrapperProps.readText()
        val match = Regex("gradle-(\\d+\\.\\d+(?:\\.\\d+)?)-").find(content)
        return match?.groupValues?.get(1) ?: "8.14.3"
    }

    // ── Gradle download ──────────────────────────────────────────────────────────────────────────

    private suspend fun triggerGradleDownload(): DownloadResult = withContext(ioDispatcher) {
        // Fully qualified to call the top-level function of the same name, not this member, and
        // run it on the IO dispatcher.
        com.quameren.desktop.ui.screens.workerdesigner.triggerGradleDownload()
    }

    // Merges source folders with installed packages. A package whose id also has a source folder
    // is dropped, so each id appears once and the source version wins.
    internal suspend fun listSourceAndPackagedPlugins(): List<WorkerPluginMetadata> {
        val sourcePlugins = workerPluginSourceManager.listPlugins()
        val sourceIds = sourcePlugins.map { it.workerPluginId }.toSet()

        // Packaged plugins that already have an editable source are left out.
        val packagedPlugins = workerPluginPackageManager.listPackagesWithBundledInstalled()
            .map { pkg ->
                val manifest = pkg.manifest
                // Packages have no source to preview, so the preview shows "v" followed by the
                // latest version.
                WorkerPluginMetadata(
                    workerPluginId = manifest.workerPluginId,
                    displayName = manifest.displayName,
                    description = manifest.description,
                    createdAt = manifest.createdAt,
                    lastModified = manifest.updatedAt,
                    sourcePreview = "v${manifest.latestVersion}",
                )
            }
            .filter { it.workerPluginId !in sourceIds }

        // Newest modification first, with ties ordered by display name. For example, B at time 5,
        // A at 5 and C at 9 sort as C, A, B.
        return (sourcePlugins + packagedPlugins).sortedWith(
            compareByDescending<WorkerPluginMetadata> { it.lastModified }.thenBy { it.displayName }
        )
    }

    // Without a source, the newest packaged version is written out as source and then loaded.
    internal suspend fun loadOrMaterializePluginSource(workerId: String): PluginSourceData? {
        // An existing source folder is returned unchanged, so nothing is overwritten.
        workerPluginSourceManager.loadPlugin(workerId)?.let { return it }
        // Catalog workers are never written out as source.
        if (CatalogWorkerPolicy.isCatalogWorker(workerId)) return null

        // Returns null when there is no package or the package lists no versions. Otherwise it
        // uses the highest version number.
        val pkg = workerPluginPackageManager.getPackage(workerId) ?: return null
        val latest = pkg.manifest.versions.maxByOrNull { it.versionNumber } ?: return null
        val source = workerPluginPackageManager.readVersionSource(workerId, latest.versionNumber)
        workerPluginSourceManager.createPluginFromGenerated(
            workerPluginId = pkg.manifest.workerPluginId,
            displayName = pkg.manifest.displayName,
            description = pkg.manifest.description,
        )
        workerPluginSourceManager.savePluginCode(
            pluginId = pkg.manifest.workerPluginId,
            pluginCode = source.pluginCode,
            buildGradleCode = source.buildGradleCode,
        )
        // Reads back what was just written, so the result has the same form as for an existing
        // source.
        return workerPluginSourceManager.loadPlugin(pkg.manifest.workerPluginId)
    }

    // Works on the canonical base id. It fails only when neither a package nor a source folder
    // exists for that id.
    internal suspend fun loadCatalogWorkerSelection(workerId: String): WorkerSelection {
        val canonicalWorkerId = WorkerIdResolver.canonicalBasePluginId(workerId)
        val manifest = workerPluginPackageManager.getPackage(canonicalWorkerId)?.manifest
        val sourcePlugin = workerPluginSourceManager.loadPlugin(canonicalWorkerId)
        if (manifest == null && sourcePlugin == null) {
            error("Worker not found: $workerId")
        }

        // Sorted ascending by loadPluginVersions, so the last entry is the newest version.
        val versions = loadPluginVersions(canonicalWorkerId)
        val latestVersion = versions.maxByOrNull { it.versionNumber }
        // A version whose source can't be read gives null, and the source folder's code is used
        // instead.
        val latestVersionInfo = latestVersion?.let {
            runCatching { workerPluginPackageManager.readVersionSource(canonicalWorkerId, it.versionNumber) }.getOrNull()
        }

        val displayName = manifest?.displayName ?: sourcePlugin?.metadata?.displayName ?: canonicalWorkerId
        // Code from the latest packaged version wins over the source folder's code
        val pluginCode = latestVersionInfo?.pluginCode ?: sourcePlugin?.workerPluginCode

        // Without a source folder, a session is built that points at the folder path, which may
        // not exist. Its time is the package's update time, or now.
        val plugin = WorkerSelection(
            pluginId = canonicalWorkerId,
            session = sourcePlugin?.toPluginSession() ?: PluginSession(
                pluginId = canonicalWorkerId,
                displayName = displayName,
                sourceFolder = workerPluginSourceManager.getPluginFolder(canonicalWorkerId),
                status = PluginStatus.HAS_CODE,
                lastModified = manifest?.updatedAt ?: System.currentTimeMillis(),
            ),
            generatedWorkerPlugin = pluginCode?.let { code ->
                GeneratedWorkerPlugin(
                    workerPluginId = canonicalWorkerId,
                    workerPluginName = displayName,
                    workerPluginCode = code,
                    buildGradleCode = latestVersionInfo?.buildGradleCode ?: sourcePlugin?.buildGradleCode.orEmpty(),
                    versionNumber = latestVersionInfo?.version?.versionNumber,
                    changelog = latestVersionInfo?.version?.changelog.orEmpty(),
                )
            },
            pluginVersions = versions,
            plugins = listSourceAndPackagedPlugins(),
        )
        // The generated plugin is null when neither the package nor the source holds code.
        return plugin
    }

    // Ascending by version number. A missing package or any exception gives an empty list.
    internal suspend fun loadPluginVersions(workerId: String): List<WorkerPluginVersionInfo> =
        runCatching {
            workerPluginPackageManager.getPackage(workerId)
                ?.manifest
                ?.versions
                ?.sortedBy { it.versionNumber }
                ?: emptyList()
        }.getOrDefault(emptyList())

    // Writes only the version list and leaves the rest of the state as it is.
    private suspend fun refreshSelectedPluginVersions(workerId: String) {
        val versions = loadPluginVersions(workerId)
        _uiState.update { current ->
            current.copy(selectedPluginVersions = versions)
        }
    }

    // Defaults to HAS_CODE when the source has worker code and to DRAFT otherwise. Callers can
    // override it.
    internal fun PluginSourceData.toPluginSession(
        status: PluginStatus = if (workerPluginCode != null) {
            PluginStatus.HAS_CODE
        } else {
            PluginStatus.DRAFT
        },
    ) = PluginSession(
        pluginId = metadata.workerPluginId,
        displayName = metadata.displayName,
        sourceFolder = sourceFolder,
        status = status,
        lastModified = metadata.lastModified,
    )

    private fun GeneratedWorkerSafetyReport.toBuildErrorMessage(): String {
        return errors.joinToString(
            separator = "\n",
            prefix = "Generated worker contract review failed:\n",
        ) { issue ->
            buildString {
                append(issue.severity.name.lowercase())
                append(": ")
                append(issue.code.name)
                append(" - ")
                append(issue.message)
                issue.lineNumber?.let {
                    append(" (line ")
                    append(it)
                    append(")")
                }
                issue.excerpt?.let {
                    append("\n    ")
                    append(it)
                }
            }
        }
    }

    // Available and Broken toolchains both return true here. A Broken one has already stopped the
    // build in buildAndInstallPlugin.
    private fun isJdkAvailable(): Boolean {
        // Only a missing bundled toolchain requires a local JDK.
        if (WorkerToolchain.status() !is WorkerToolchain.Status.NotBundled) return true

        // A blank or whitespace-only JAVA_HOME counts as unset.
        val javaHome = System.getenv("JAVA_HOME")?.trim()?.takeIf { it.isNotBlank() }
        val javacFromJavaHome = javaHome
            ?.let { File(File(it, "bin"), HostPlatform.executableName("javac")) }

        // A JAVA_HOME javac that fails the check doesn't end the search. The javac on the PATH is
        // tried next.
        if (javacFromJavaHome?.exists() == true && isSupportedJavacCommand(javacFromJavaHome.absolutePath)) {
            return true
        }

        return isSupportedJavacCommand(HostPlatform.executableName("javac"))
    }

    // Needs both exit code 0 and a parsed major version of 21 or more. Any exception, such as a
    // missing command, gives false.
    private fun isSupportedJavacCommand(command: String): Boolean {
        return try {
            val process = ProcessBuilder(command, "-version")
                .redirectErrorStream(true)
                .start()
            val output = process.inputStream.bufferedReader().readText()
            val exitCode = process.waitFor()

            val version = parseJdkVersionFromOutput(output)
            val majorVersion = parseJdkMajorVersion(version)
            exitCode == 0 && majorVersion != null && majorVersion >= 21
        } catch (e: Exception) {
            false
        }
    }

    // The default label prefers the plugin's own label, then "v" with its version number, then
    // "v1".
    private fun exportToDirectory(
        plugin: GeneratedWorkerPlugin,
        targetDir: File,
        versionLabel: String = plugin.versionLabel ?: "v${plugin.versionNumber ?: 1}"
    ) {
        // The text after the last dot of the id, used only in the Gradle project name.
        val className = plugin.workerPluginId.substringAfterLast(".")

        val srcDir = File(targetDir, "src/main/kotlin")
        srcDir.mkdirs()

        // The header is joined to the code with a blank line, so the exported file differs from
        // the stored code.
        File(srcDir, "Plugin.kt").writeText("${generatedWorkerAttributionHeader()}\n\n${plugin.workerPluginCode}")

        // The second validation includes the generated build script. A blocking issue throws, and
        // the build job's exception handler then marks the draft failed.
        val buildGradleCode = generateBuildGradleWithAbsolutePath(plugin, versionLabel)
        val safetyReport = generatedWorkerSafetyValidator.validate(
            plugin.workerPluginCode,
            WorkerPluginCodeParser.parse(plugin.workerPluginCode),
            buildGradleCode
        )
        if (safetyReport.hasBlockingIssues) {
            error(safetyReport.toBuildErrorMessage())
        }

        // The build script is written only after validation passes, so a blocked export leaves no
        // build script.
        File(targetDir, "build.gradle.kts").writeText(buildGradleCode)
        File(targetDir, "settings.gradle.kts").writeText("rootProject.name = \"generated-plugin-$className\"")
    }

    // The date is the day of export, so each build of the same code gets a new date.
    private fun generatedWorkerAttributionHeader(): String =
        """
        /**
         * Generated with Lumora Studio on ${LocalDate.now()}.
         *
         * Not reviewed by Lumora. Runs with full system access; review before use.
         */
        """.trimIndent()

    // The SDK path is resolved once per export. findPluginSdkPath throws when no SDK can be found,
    // which fails the build.
    private fun generateBuildGradleWithAbsolutePath(plugin: GeneratedWorkerPlugin, versionLabel: String): String {
        val sdkPath = findPluginSdkPath()
        return BuildPipelineUtils.generateBuildGradle(
            pluginId = plugin.workerPluginId,
            displayName = plugin.workerPluginName,
            source = plugin.workerPluginCode,
            dependencySource = plugin.buildGradleCode,
            sdkJarPath = sdkPath,
            version = versionLabel
        )
    }

    // When the code can't be parsed, or its metadata is missing, the datastore flag is false.
    internal fun generateDefaultBuildGradle(pluginId: String, pluginName: String, pluginCode: String): String {
        val schema = WorkerPluginCodeParser.parse(pluginCode)
        val usesDatastore = schema?.metadata?.usesDatastore ?: false

        return BuildScriptGenerator.generate(pluginId, pluginName, usesDatastore)
    }

    // Search order: the environment variable, then the SDK jar path under the working directory
    // and its ancestors, then the extracted bundled jar, then the code source of the running SDK.
    // Backslashes become forward slashes so the path can go into a Gradle script string.
    private fun findPluginSdkPath(): String {
        val jarName = "workerplugin-sdk/build/libs/workerplugin-sdk-3.4.0.jar"
        val envPath = System.getenv("IPEK_WORKER_SDK_JAR")?.trim()?.takeIf { it.isNotBlank() }?.let { File(it) }

        // At most eight directories: the working directory and up to seven ancestors. It stops
        // earlier at the root. For example, /a/b/c gives /a/b/c, /a/b, /a and /.
        val userDirCandidates = generateSequence(File(System.getProperty("user.dir")).absoluteFile) { it.parentFile }
            .take(8)
            .map { it.normalizedFile() }
            .distinctBy { it.absolutePath }
            .toList()

        val candidates = buildList {
            if (envPath != null) add(envPath)
            userDirCandidates.forEach { baseDir ->
                add(File(baseDir, jarName))
            }
        }

        // The environment variable wins whenever it names an existing file.
        candidates.firstOrNull { it.isFile }?.let { return it.absolutePath.replace("\\", "/") }

        // Final fallback: the bundled SDK jar resource, extracted to disk.
        val extracted = WorkerSdkProvider.ensureExtracted()
        if (extracted != null) {
            return extracted.absolutePath.replace("\\", "/")
        }

        // Without a bundled jar, the SDK the app itself runs with (a jar or a classes folder).
        runCatching { File(WorkerExecutor::class.java.protectionDomain.codeSource.location.toURI()) }
            .getOrNull()?.takeIf { it.exists() }?.let { return it.absolutePath.replace("\\", "/") }

        // The message lists every path searched, including the bundled jar's extraction target.
        throw IllegalStateException(
            """
            Worker Plugin SDK JAR not found.
            Build it with ./gradlew :workerplugin-sdk:jar, or set IPEK_WORKER_SDK_JAR.
            Searched:
            ${candidates.joinToString("\n") { "  - ${it.absolutePath}" }}
              - bundled SDK resource (extracted to ${WorkerSdkProvider.sdkJarFile()})
            """.trimIndent()
        )
    }

    // canonicalFile can throw when resolving links. Normalizing the path is the fallback.
    private fun File.normalizedFile(): File = try {
        canonicalFile
    } catch (e: Throwable) {
        toPath().normalize().toFile()
    }

    // Tried in order: the working directory, its parent, then the extracted bundled wrapper. The
    // first candidate with the platform's script and a gradle folder is used.
    private fun copyGradleWrapper(targetDir: File) {
        val candidates = listOf(
            // Repo layout (running from the source tree).
            File(System.getProperty("user.dir")),
            File(System.getProperty("user.dir")).parentFile,
            // Packaged app: bundled wrapper, extracted on demand.
            GradleWrapperProvider.ensureExtracted(),
        )

        for (candidate in candidates) {
            // The working directory's parent or the extraction result may be null, and such a
            // candidate is skipped.
            if (candidate == null) continue
            val gradlew = File(candidate, "gradlew")
            val gradlewBat = File(candidate, "gradlew.bat")
            val wrapperDir = File(candidate, "gradle")
            val requiredTarget = if (HostPlatform.isWindows()) gradlewBat else gradlew

            // Only the current platform's script is required. The other script is copied too when
            // present.
            if (requiredTarget.exists() && wrapperDir.exists()) {
                if (gradlew.exists()) {
                    val dest = File(targetDir, "gradlew")
                    gradlew.copyTo(dest, overwrite = true)
                    // The copy doesn't keep the executable bit, so it is set again on non-Windows
                    // systems.
                    if (!HostPlatform.isWindows()) dest.setExecutable(true)
                }
                if (gradlewBat.exists()) {
                    gradlewBat.copyTo(File(targetDir, "gradlew.bat"), overwrite = true)
                }
                wrapperDir.copyRecursively(File(targetDir, "gradle"), overwrite = true)
                return
            }
        }

        // Thrown inside the build job, where the general exception handler marks the draft failed
        // and shows the message.
        error("Could not find Gradle wrapper in project. Make sure gradlew exists.")
    }

    // Copies the runner's result field by field into this file's result type, so the rest of the
    // build code depends only on that type.
    private suspend fun runGradleBuild(outputDir: File): GradleBuildResult {
        val buildResult = WorkerGradleBuildRunner.run(outputDir)
        return GradleBuildResult(
            success = buildResult.success,
            output = buildResult.output,
            error = buildResult.error,
            gradleSource = buildResult.gradleSource,
            toolchainFailure = buildResult.toolchainFailure
        )
    }

}

data class DesignerMessageUi(
    val id: Long,
    val origin: DesignerMessageOrigin,
    val role: DesignerMessageRole,
    val pipelineKind: DesignerPipelineKind,
    val text: String,
)

enum class DesignerMessageRole {
    USER,
    ASSISTANT,
}

/**
 * Built by loadCatalogWorkerSelection. Unlike the version selection, its session is never null,
 * while the generated plugin is null when no code was found.
 */
data class WorkerSelection(
    val pluginId: String,
    val session: PluginSession,
    val generatedWorkerPlugin: GeneratedWorkerPlugin?,
    val pluginVersions: List<WorkerPluginVersionInfo>,
    val plugins: List<WorkerPluginMetadata>,
)
