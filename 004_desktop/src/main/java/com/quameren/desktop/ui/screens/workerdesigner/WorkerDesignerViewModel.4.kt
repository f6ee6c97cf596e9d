package com.quameren.desktop.ui.screens.workerdesigner

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quameren.desktop.domain.usecases.workertest.WorkerTestFixtureStore
import com.quameren.desktop.domain.workerplugin.workerSourceRevision
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import com.quameren.workerplugin.sdk.domain.WorkerExecutionPolicy
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class WorkerDesignerViewModel(
    private val workerPluginPackageManager: WorkerPluginPackageManager,
    private val workerTestFixtureStore: WorkerTestFixtureStore? = null,
    private val ioDispatcher: CoroutineDispatcher,
    @PublishedApi
    internal val _uiState: MutableStateFlow<WorkerDesignerUiState>,
) : ViewModel() {
    fun loadTestFixture(name: String) {
        // Without a fixture store or a selected plugin, the call does nothing and leaves the state
        // unchanged.
        val store = workerTestFixtureStore ?: return
        val selectedPluginId = _uiState.value.selectedPluginId ?: return
        viewModelScope.launch(ioDispatcher) {
            val result = runCatching {
                // Read when the coroutine runs, not when the call is made, so a session change in
                // between is picked up. A missing or non-directory source folder gives a null
                // revision.
                val sourceRevision = _uiState.value.currentSession?.sourceFolder
                    ?.takeIf { it.isDirectory }
                    ?.workerSourceRevision()
                val versionNumber = _uiState.value.testState.versionNumber
                // Schema hash of the package version currently under test, if any.
                val schemaHash = workerPluginPackageManager.getPackage(selectedPluginId)
                    ?.manifest
                    ?.versions
                    ?.firstOrNull { versionNumber != null && it.versionNumber == versionNumber }
                    ?.schemaHash
                store.loadFixture(selectedPluginId, name, sourceRevision, schemaHash)
            }
            result.onSuccess { fixture ->
                _uiState.update { state ->
                    state.copy(
                        testState = state.testState.copy(
                            selectedFixture = name,
                            inputs = fixture.inputs.mapValues { it.value.files + it.value.folders },
                            parameters = fixture.fixtureCase.parameters,
                            executionPolicy = fixture.fixtureCase.executionPolicy ?: WorkerExecutionPolicy(),
                            assertions = fixture.fixtureCase.assertions,
                            driftWarnings = fixture.driftWarnings,
                            validationError = null,
                        ),
                    )
                }
            }
            result.onFailure { error ->
                _uiState.update { state ->
                    state.copy(
                        testState = state.testState.copy(
                            validationError = "Could not load fixture: ${error.message}",
                        ),
                    )
                }
            }
        }
    }

    fun saveTestFixture(name: String) {
        // Without a fixture store or a selected plugin, the call does nothing.
        val store = workerTestFixtureStore ?: return
        val selectedPluginId = _uiState.value.selectedPluginId ?: return
        // Captured before launching, so the save uses the test state as it was at call time.
        val testState = _uiState.value.testState
        // With no target runtime chosen, the plugin id serves as the runtime id.
        val runtimeId = testState.targetRuntimeId ?: selectedPluginId
        viewModelScope.launch(ioDispatcher) {
            val fixtureRequest = runCatching {
                store.saveRequest(
                    pluginId = selectedPluginId,
                    name = name,
                    expectedFixtureRevision = testState.fixtureRevision,
                    hostTargetId = testState.hostTargetId,
                    targetRuntimeId = runtimeId,
                )
            }
            fixtureRequest.onSuccess { request ->
                _uiState.update { state ->
                    state.copy(
                        testState = state.testState.copy(
                            fixtureRevision = request.expectedFixtureRevision,
                            selectedFixture = name,
                            fixtures = request.fixtures,
                            validationError = null,
                        ),
                    )
                }
            }
            // The previous result is cleared as well as the error being set.
            fixtureRequest.onFailure { error ->
                _uiState.update { state ->
                    state.copy(
                        testState = state.testState.copy(
                            validationError = "Could not save fixture: ${error.message}",
                            result = null,
                        ),
                    )
                }
            }
        }
    }

    fun deleteTestFixture(name: String) {
        // Without a fixture store or a selected plugin, the call does nothing.
        val store = workerTestFixtureStore ?: return
        val selectedPluginId = _uiState.value.selectedPluginId ?: return
        viewModelScope.launch(ioDispatcher) {
            // Read inside the coroutine, so the revision is the one current when the delete runs.
            val expectedRevision = _uiState.value.testState.fixtureRevision
            val result = runCatching {
                store.deleteFixture(selectedPluginId, name, expectedRevision)
            }
            result.onSuccess {
                // The update block can run more than once if the state changes concurrently. The
                // store is then queried again on each attempt.
                _uiState.update { state ->
                    val fixtures = store.listFixtures(selectedPluginId)
                    state.copy(
                        testState = state.testState.copy(
                            fixtures = fixtures,
                            fixtureRevision = store.fixtureRevision(selectedPluginId),
                            // Keep the selection unless it was the deleted fixture.
                            selectedFixture = state.testState.selectedFixture.takeIf { it != name },
                            status = "Deleted fixture '$name'.",
                        ),
                    )
                }
            }
            result.onFailure { error ->
                _uiState.update { state ->
                    state.copy(
                        testState = state.testState.copy(
                            validationError = "Could not delete fixture: ${error.message}",
                        ),
                    )
                }
            }
        }
    }
}
