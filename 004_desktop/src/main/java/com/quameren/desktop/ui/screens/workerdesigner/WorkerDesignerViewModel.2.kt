package com.quameren.desktop.ui.screens.workerdesigner

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quameren.desktop.domain.usecases.workertest.WorkerTestAssertion
import com.quameren.desktop.domain.usecases.workertest.WorkerTestDatastoreMode
import com.quameren.desktop.domain.usecases.workertest.FixtureStore
import com.quameren.desktop.domain.usecases.workertest.WorkerTestRunner
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import com.quameren.workerplugin.sdk.domain.InputSourceKind
import com.quameren.workerplugin.sdk.domain.WorkerExecutionPolicy
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class WorkerDesignerViewModel(
    private val workerPluginManager: WorkerPluginManager,
    private val workerTestRunService: WorkerTestRunner?,
    private val workerTestFixtureStore: FixtureStore?,
    private val ioDispatcher: CoroutineDispatcher,
    private val _uiState: MutableStateFlow<WorkerDesignerUiState>
) : ViewModel() {
    // Reloads the test setup for the plugin; without a plugin or a runner the test state is cleared.
    fun refreshTestState(pluginId: String?) {
        // Copied to a local so the smart cast to non-null holds inside the launched coroutine,
        // where the property could not be smart-cast.
        val runner = workerTestRunService
        if (pluginId == null || runner == null) {
            _uiState.update { it.copy(testState = WorkerTestUiState()) }
            return
        }
        viewModelScope.launch(ioDispatcher) {
            val plugin = workerPluginManager.getPlugin(pluginId)
            // An unknown plugin id gives an empty port list here, and a null worker type, version,
            // schema and datastore footprint below.
            val ports = plugin?.schema?.effectiveInputPorts().orEmpty().map { port ->
                WorkerTestPortUiModel(
                    portKey = port.id,
                    label = port.label,
                    kind = port.kind.name,
                    cardinality = port.cardinality.name,
                    required = port.required,
                    acceptedFormats = port.acceptedFormats.map { format -> format.id },
                    folderInput = port.kind == ArtifactKind.FOLDER || InputSourceKind.USER_FOLDER in port.allowedSources,
                )
            }
            // Every refresh resets the inputs the user entered (parameters, assertions, selected
            // paths, policy, datastore mode, large-snapshot confirmation) along with the last
            // report. Switching plugins never carries old input over.
            _uiState.update { state ->
                state.copy(
                    testState = state.testState.copy(
                    workerTypeId = plugin?.runtimeWorkerTypeId,
                    versionNumber = plugin?.versionNumber,
                    schema = plugin?.schema,
                    ports = ports,
                    compatibleArtifacts = emptyList(),
                    parameters = emptyMap(),
                    executionPolicy = WorkerExecutionPolicy(),
                    assertions = emptyList(),
                    fixtures = workerTestFixtureStore?.listFixtures(pluginId).orEmpty(),
                    lastReport = null,
                    lastPassingRevision = null,
                    persistedFixtureRevision = workerTestFixtureStore?.fixtureRevision(pluginId),
                    selectedPaths = emptyMap(),
                    datastoreMode = WorkerTestDatastoreMode.EMPTY,
                    reports = runner.listReports(pluginId),
                    datastoreFootprint = plugin?.let { runner.probeSnapshotCandidate(it.runtimeWorkerTypeId) },
                    datastoreBaseUri = null,
                    errorMessage = null,
                    confirmLargeDatastoreSnapshot = false,
                ),
                )
            }
        }
    }
    fun addTestPaths(portKey: String, paths: List<String>) {
        // An empty selection returns before the update, so any existing errorMessage stays.
        if (paths.isEmpty()) return
        _uiState.update { state ->
            val existing = state.testState.selectedPaths[portKey].orEmpty()
            // Paths already chosen keep their order and repeats are dropped: existing [a, b] plus
            // [b, c] gives [a, b, c].
            state.copy(
                testState = state.testState.copy(
                selectedPaths = state.testState.selectedPaths + (
                        portKey to (existing + paths).distinct()
                        ),
                errorMessage = null,
            ),
            )
        }
    }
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
    /**
     * A second value for the same name replaces the first.
     */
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
    fun setTestAssertions(assertions: List<WorkerTestAssertion>) {
        _uiState.update { state -> state.copy(testState = state.testState.copy(assertions = assertions)) }
    }
    fun setTestDatastoreMode(mode: WorkerTestDatastoreMode) {
        // The large-snapshot confirmation is cleared on every mode change, so an earlier
        // confirmation does not carry over into a newly chosen mode.
        _uiState.update { state ->
            state.copy(
                testState = state.testState.copy(
                datastoreMode = mode,
                confirmLargeDatastoreSnapshot = false,
            ),
            )
        }
        // Only PROJECT_SNAPSHOT calls refreshTestDatastoreCandidate; other modes leave the stored
        // candidate as it is.
        if (mode == WorkerTestDatastoreMode.PROJECT_SNAPSHOT) {
            refreshTestDatastoreCandidate()
        }
    }
    fun setTestConfirmLargeDatastoreSnapshot(confirmed: Boolean) {
        _uiState.update { state -> state.copy(testState = state.testState.copy(confirmLargeDatastoreSnapshot = confirmed)) }
    }
}
