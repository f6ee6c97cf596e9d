package com.quameren.desktop.ui.screens.workerdesigner

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.analytics.NoopAnalytics
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.usecases.workertest.FixtureStore
import com.quameren.desktop.domain.usecases.workertest.WorkerTestRunner
import com.quameren.desktop.domain.workerplugin.DuplicateWorkerUseCase
import com.quameren.desktop.domain.workerplugin.WorkerPluginSourceManager
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * State holder for the Worker Designer screen.
 *
 * @param workflowsProvider Lambda that returns the list of available workflows.
 */
class WorkerDesignerViewModel(
    private val workerPluginManager: WorkerPluginManager,
    private val workerPluginSourceManager: WorkerPluginSourceManager,
    private val workerPluginPackageManager: WorkerPluginPackageManager,
    private val analyticsService: AnalyticsTracker = NoopAnalytics,
    private val workflowsProvider: suspend () -> List<Workflow> = { loadWorkflows() },
    private val workerTestRunService: WorkerTestRunner? = null,
    private val workerTestFixtureStore: FixtureStore? = null,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : ViewModel() {

    private val generatedWorkerSafetyValidator = GeneratedWorkerSafetyValidator()

    private val duplicateWorkerUseCase: DuplicateWorkerUseCase =
        DuplicateWorkerUseCase(workerPluginPackageManager, workerPluginSourceManager)

    private val _uiState = MutableStateFlow(WorkerDesignerUiState())
    // Read-only view; all state changes go through _uiState.update.
    val uiState: StateFlow<WorkerDesignerUiState> = _uiState.asStateFlow()

    private var buildJob: Job? = null

    init {
        // Collect loaded plugins
        viewModelScope.launch {
            // Each emission replaces loadedPluginIds with the current key set, so unloaded plugins
            // drop out.
            workerPluginManager.loadedPlugins.collect { plugins ->
                _uiState.update { state ->
                    state.copy(loadedPluginIds = plugins.keys)
                }
            }
        }
        // Collect loaded plugin versions
        viewModelScope.launch {
            // Only versions whose status is exactly "active" count toward activeSet; any other
            // status leaves that plugin out of activePluginIds.
            workerPluginManager.loadedPluginVersions.collect { versions ->
                val activeSet = versions.values.filter { it.status == "active" }.map { it.pluginId }.toSet()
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

    private fun builderAnalyticsProperties(): Map<String, Any?> {
        val state = _uiState.value
        val plugin = state.generatedWorkerPlugin
        return mapOf(
            AnalyticsKey.WORKER_PLUGIN_ID.withValue(state.selectedPluginId ?: plugin?.workerPluginId),
            AnalyticsKey.WORKER_PLUGIN_NAME.withValue(state.currentSession?.displayName ?: plugin?.workerPluginName),
            AnalyticsKey.SCREEN.withValue("builder"),
        )
    }

    fun selectCodeTab(tab: CodeTab) {
        _uiState.update { it.copy(codeTab = tab) }
    }

    fun clearError() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    fun clearBuildState() {
        _uiState.update { it.copy(buildState = BuildState.Idle) }
    }

    /**
     * Loads the list of available worker source plugins (packaged + source directories).
     */
    fun loadPluginList() {
        viewModelScope.launch(ioDispatcher) {
            // The spinner is raised before listing, and both outcomes below clear it, so a failed
            // load never leaves the sidebar stuck loading.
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
                    // On failure the previously shown plugin list is kept; only the loading flag
                    // and the error message change.
                    it.copy(
                        sidebarState = it.sidebarState.copy(isLoading = false),
                        errorMessage = "Failed to load worker sources: ${e.message}",
                    )
                }
            }
        }
    }

    /**
     * Selects the plugin with the given package id.
     */
    fun selectPlugin(packageId: String) {
        // Selection runs on ioDispatcher, off the main thread.
        viewModelScope.launch(ioDispatcher) {
            runPluginSelection(packageId)
        }
    }
}
