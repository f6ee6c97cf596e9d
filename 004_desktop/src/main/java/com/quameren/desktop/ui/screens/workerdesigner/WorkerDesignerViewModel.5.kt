package com.quameren.desktop.ui.screens.workerdesigner

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quameren.desktop.domain.workerplugin.WorkerPluginSourceManager
import com.quameren.desktop.workerplugins.identity.CatalogWorkerPolicy
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Plugin version selection, the new plugin dialog handling and plugin creation.
// Members used here and declared elsewhere in the class:
//   fun loadPluginList()
//   fun selectPlugin(pluginId: String)
//   suspend fun listSourceAndPackagedPlugins(): List<WorkerPluginMetadata>
//   suspend fun loadOrMaterializePluginSource(pluginId: String): PluginSourceData
//   suspend fun loadPluginVersions(pluginId: String): List<WorkerPluginVersionInfo>
//   private fun PluginSourceData.toPluginSession(status: PluginStatus): PluginSession
class WorkerDesignerViewModel(
    private val workerPluginSourceManager: WorkerPluginSourceManager,
    private val workerPluginPackageManager: WorkerPluginPackageManager,
    private val ioDispatcher: CoroutineDispatcher,
) : ViewModel() {
    private val _uiState = MutableStateFlow(WorkerDesignerUiState())
    /**
     * Loads a stored version of the current plugin into the editor state, on the IO dispatcher.
     */
    fun selectPluginVersion(versionNumber: Int) {
        viewModelScope.launch(ioDispatcher) {
            // Falls back to the generated plugin's id; with neither id set, nothing happens.
            val pluginId = _uiState.value.selectedPluginId
                ?: _uiState.value.generatedWorkerPlugin?.workerPluginId
                ?: return@launch
            // Any failure while reading, saving or listing leaves the state as it was, apart from
            // the error message.
            runCatching {
                val versionSource = workerPluginPackageManager.readVersionSource(pluginId, versionNumber)
                // Catalog workers get no source loaded or written, so their session stays
                // unchanged below.
                val pluginData = if (CatalogWorkerPolicy.isCatalogWorker(pluginId)) {
                    null
                } else {
                    loadOrMaterializePluginSource(pluginId)
                }
                // Only non-catalog plugins have their source overwritten with the chosen version's
                // code and build script.
                pluginData?.let {
                    workerPluginSourceManager.savePluginCode(
                        pluginId = pluginId,
                        pluginCode = versionSource.pluginCode,
                        buildGradleCode = versionSource.buildGradleCode,
                    )
                }
                // Versions and the plugin list are read after the save step.
                val pluginVersions = loadPluginVersions(pluginId)
                val session = pluginData?.toPluginSession(status = PluginStatus.HAS_CODE)
                val plugins = listSourceAndPackagedPlugins()
                VersionSelection(
                    pluginId = pluginId,
                    session = session,
                    generatedWorkerPlugin = GeneratedWorkerPlugin(
                        workerPluginId = versionSource.manifest.workerPluginId,
                        displayName = versionSource.manifest.displayName,
                        pluginCode = versionSource.pluginCode,
                        buildGradleCode = versionSource.buildGradleCode,
                        versionNumber = versionSource.version.versionNumber,
                        changelog = versionSource.version.changelog,
                    ),
                    pluginVersions = pluginVersions,
                    plugins = plugins,
                )
            }.onSuccess { selection ->
                _uiState.update {
                    // A successful switch clears the error and resets the build state to Idle.
                    it.copy(
                        selectedPluginId = selection.pluginId,
                        currentSession = selection.session ?: it.currentSession,
                        generatedWorkerPlugin = selection.generatedWorkerPlugin,
                        pluginVersions = selection.pluginVersions,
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

    fun showNewPluginDialog() {
        _uiState.update {
            // Opening the dialog clears any name left from an earlier attempt.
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

    fun confirmCreatePlugin() {
        // The name is trimmed first, so whitespace-only input is ignored and the dialog stays
        // open.
        val name = _uiState.value.sidebarState.newPluginName.trim()
        if (name.isBlank()) return
        viewModelScope.launch(ioDispatcher) {
            runCatching {
                workerPluginSourceManager.createPlugin(name)
            }.onSuccess { data ->
                _uiState.update {
                    // The dialog is closed only on success; on failure the typed name is kept.
                    it.copy(
                        sidebarState = it.sidebarState.copy(
                            showNewPluginDialog = false,
                            newPluginName = "",
                        ),
                    )
                }
                // The list is reloaded before the new plugin is selected by its id.
                loadPluginList()
                selectPlugin(data.metadata.workerPluginId)
            }.onFailure { error ->
                _uiState.update { it.copy(error = "Failed to create worker source: ${error.message}") }
            }
        }
    }
}
