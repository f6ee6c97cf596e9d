package com.quameren.desktop.ui.screens.workerdesigner

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quameren.desktop.domain.usecases.workertest.WorkerTestRunner
import com.quameren.desktop.domain.workerplugin.workerSourceRevision
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * With no runner, every test action returns without changing state.
 */
class WorkerDesignerViewModel(
    private val workerTestRunService: WorkerTestRunner?,
    private val ioDispatcher: CoroutineDispatcher,
) : ViewModel() {

    private val _uiState = MutableStateFlow(WorkerDesignerUiState())

    fun refreshTestDatastoreCandidate() {
        val runService = workerTestRunService ?: return
        val targetRuntimeId = _uiState.value.testState.targetRuntimeId ?: return
        viewModelScope.launch(ioDispatcher) {
            // A failed probe stores null, clearing any earlier candidate for the same target.
            val candidate = runCatching { runService.probeSnapshotCandidate(targetRuntimeId) }
                .getOrNull()
            _uiState.update { state ->
                // Target could have changed while probing; ignore stale result.
                if (state.testState.targetRuntimeId != targetRuntimeId) state
                else state.copy(testState = state.testState.copy(datastoreCandidate = candidate))
            }
        }
    }

    fun runWorkerTest() {
        val runService = workerTestRunService ?: return
        val testState = _uiState.value.testState
        val targetRuntimeId = testState.targetRuntimeId ?: return
        if (testState.isRunning) return

        // bind the run to the source revision of the worker under test and the fixture case hash.
        val sourceRevision = _uiState.value.currentSession?.sourceFolder
            ?.takeIf { it.isDirectory }
            ?.let { workerSourceRevision(it) }
        // Null when no fixture is selected or the selected name is no longer in the list.
        val caseHash = testState.selectedFixture?.let { selectedName ->
            testState.fixtures.firstOrNull { it.name == selectedName }?.caseHash
        }

        // Marking the run as started before launching makes a second call return early at the
        // isRunning check.
        _uiState.update { state ->
            state.copy(testState = state.testState.copy(isRunning = true, errorMessage = null))
        }

        viewModelScope.launch(ioDispatcher) {
            executeWorkerTest(targetRuntimeId, testState, sourceRevision, caseHash, runService)
        }
    }

    fun stopWorkerTest() {
        val runService = workerTestRunService ?: return
        val targetRuntimeId = _uiState.value.testState.targetRuntimeId ?: return
        // Only the first active run for this runtime is cancelled; with none active, nothing
        // happens.
        val activeRun = runService.getActiveTestsState().value
            .firstOrNull { it.runtimeWorkerTypeId == targetRuntimeId }
            ?: return
        runService.cancelTest(activeRun.testRunId)
    }

    /** Selects a test report from the recent-runs list, falling back to the last report. */
    fun selectTestReport(testRunId: String) {
        // An unknown id leaves lastReport as it was.
        _uiState.update { state ->
            val selected = state.testState.recentRuns.firstOrNull { it.testRunId == testRunId }
                ?: state.testState.lastReport
            state.copy(testState = state.testState.copy(lastReport = selected))
        }
    }

}
