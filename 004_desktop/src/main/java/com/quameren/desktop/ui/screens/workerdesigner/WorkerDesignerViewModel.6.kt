package com.quameren.desktop.ui.screens.workerdesigner

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quameren.desktop.domain.usecases.workertest.WorkerTestFixtureStore
import com.quameren.desktop.domain.workerplugin.WorkerPluginSourceManager
import com.quameren.desktop.workerplugins.identity.CatalogWorkerPolicy
import java.awt.Desktop
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class WorkerDesignerViewModel(
    private val workerPluginSourceManager: WorkerPluginSourceManager,
    private val workerTestFixtureStore: WorkerTestFixtureStore? = null,
    private val ioDispatcher: CoroutineDispatcher,
    internal val _uiState: MutableStateFlow<WorkerDesignerUiState> = MutableStateFlow(WorkerDesignerUiState())
) : ViewModel() {

    fun deletePlugin(pluginId: String) {
        viewModelScope.launch(ioDispatcher) {
            runCatching {
                // A source that still has saved test fixtures must not be deleted.
                val fixtures = workerTestFixtureStore?.listFixtures(pluginId).orEmpty()
                // error() throws inside runCatching, so a source with fixtures is never deleted
                // and the message reaches the user through onFailure. With no fixture store, the
                // list is empty and deletion goes ahead.
                if (fixtures.isNotEmpty()) {
                    error(
                        "This source has ${fixtures.size} saved test fixture(s). " +
                            "Delete them from the Test tab first."
                    )
                }
                workerPluginSourceManager.deletePlugin(pluginId)
                // This list is the block's result and becomes the sidebar list. Selection, build
                // state, generated files, code and test result are cleared only when the deleted
                // source was the selected one.
                listSourceAndPackagedPlugins()
            }.onSuccess { plugins ->
                _uiState.update { state ->
                    state.copy(
                        sidebarState = state.sidebarState.copy(workerPlugins = plugins, isLoading = false),
                        selectedPluginId = if (state.selectedPluginId == pluginId) null else state.selectedPluginId,
                        buildState = if (state.selectedPluginId == pluginId) BuildState.Idle else state.buildState,
                        generatedProjectFiles = if (state.selectedPluginId == pluginId) {
                            emptyList()
                        } else {
                            state.generatedProjectFiles
                        },
                        privatePluginCode = if (state.selectedPluginId == pluginId) null else state.privatePluginCode,
                        latestTestResult = if (state.selectedPluginId == pluginId) null else state.latestTestResult
                    )
                }
            }.onFailure { error ->
                _uiState.update { state ->
                    state.copy(error = "Failed to delete worker source: ${error.message}")
                }
            }
        }
    }

    fun openTestRunFolder(runId: String) {
        viewModelScope.launch(ioDispatcher) { openTestRunFolderTask(runId, this@WorkerDesignerViewModel) }
    }

    fun openTestArtifact(runId: String, artifactName: String) {
        viewModelScope.launch(ioDispatcher) { openTestArtifactTask(runId, artifactName, this@WorkerDesignerViewModel) }
    }

    fun openPluginFolder(pluginId: String) {
        viewModelScope.launch(ioDispatcher) {
            runCatching {
                // Only a catalog worker whose source is null here is refused. For any other id, a
                // null result still goes on to open the folder.
                if (loadOrMaterializePluginSource(pluginId) == null && CatalogWorkerPolicy.isCatalogWorker(pluginId)) {
                    error("Acme Store workers have no editable source folder. Duplicate it to get your own copy.")
                }
                val folder = workerPluginSourceManager.getPluginFolder(pluginId)
                // A missing folder or unsupported desktop does nothing and reports no error.
                if (folder.exists() && Desktop.isDesktopSupported()) {
                    Desktop.getDesktop().open(folder)
                }
            }.onFailure { error ->
                _uiState.update { it.copy(error = "Failed to open folder: ${error.message}") }
            }
        }
    }

    fun checkPrerequisitesAndBuild() {
        val generated = _uiState.value.generatedWorkerPlugin ?: return
        // The catalog refusal happens before any coroutine starts, so no tool check runs for it.
        if (refuseCatalogWorkerBuild(generated.workerPluginId)) return
        viewModelScope.launch {
            val jdkStatus = checkJdkStatus()
            val gradleStatus = checkGradleStatus()
            // Builds only when both tools are installed. Otherwise the setup panel shows both
            // statuses together.
            if (jdkStatus is JdkStatus.Installed && gradleStatus is GradleStatus.Installed) {
                buildAndInstallPlugin()
            } else {
                _uiState.update { state ->
                    state.copy(
                        buildSetupState = BuildSetupState(
                            isVisible = true,
                            jdkStatus = jdkStatus,
                            gradleStatus = gradleStatus
                        )
                    )
                }
            }
        }
    }

    fun recheckJdk() {
        viewModelScope.launch {
            // Checking is stored first so the panel shows progress while the check runs.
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
}
