/*
 * Saves the Test tab's current state as a named fixture through a FixtureStore and reports the
 * outcome as a notice in the view model's UI state. Catalog workers are refused unless the session
 * has a source folder that is a directory. Otherwise the function computes the source revision and
 * the schema hash of the manifest version matching the tested version number, then hands
 * everything to the store. On success it reloads the fixture list and revision token from the
 * store, and an exception thrown by the save becomes a failure notice.
 */
package com.quameren.desktop.ui.screens.workerdesigner

import com.quameren.desktop.domain.usecases.workertest.FixtureStore
import com.quameren.desktop.domain.usecases.workertest.WorkerTestFixtureSummary
import com.quameren.desktop.domain.usecases.workertest.WorkerTestInputBinding
import com.quameren.desktop.domain.usecases.workertest.WorkerTestRequest
import com.quameren.desktop.domain.workerplugin.workerSourceRevision
import com.quameren.desktop.workerplugins.identity.CatalogWorkerPolicy
import kotlinx.coroutines.flow.update
import java.io.File

/**
 * Persists the current Test-tab source revision, bindings, resolved schema hash and fixture
 * revision token under a name.
 */
internal suspend fun WorkerDesignerViewModel.saveTestFixtureState(
    pluginId: String,
    store: FixtureStore,
    name: String,
    runtimeId: String,
    state: WorkerTestUiState,
) {
    // Catalog workers can only save fixtures when an editable source folder is open.
    if (CatalogWorkerPolicy.isCatalogWorker(pluginId)) {
        // The session and its folder may be null, and only a folder that exists as a directory
        // counts as editable, so a missing or deleted folder blocks the save.
        val isEditable = _uiState.value.currentSession?.sourceFolder?.isDirectory == true
        if (!isEditable) {
            _uiState.update {
                it.copy(
                    testState = it.testState.copy(
                        notice =
                            "Fixtures are saved with an editable source. Duplicate this " +
                                "Marketplace worker to save fixtures for your copy.",
                    ),
                )
            }
            // Returns before the store is touched, so nothing is written and the test state keeps
            // its fixture revision.
            return
        }
    }
    runCatching {
        // Null when no directory is open, and the same value goes into the request and to the
        // store as a separate argument.
        val sourceRevision = _uiState.value.currentSession?.sourceFolder
            ?.takeIf { it.isDirectory }
            ?.let { workerSourceRevision(it) }
        val versionNumber = state.versionNumber
        val installed = workerPluginPackageManager.getPackage(pluginId)
        // Takes the first manifest version whose number equals the tested one, and the hash is
        // null if the package isn't installed or no version matches.
        val resolvedSchemaHash = installed?.manifest?.versions
            ?.firstOrNull { it.versionNumber == versionNumber }?.schemaHash
        // The revision token the UI last read goes both into the request and into
        // expectedFixtureRevision.
        store.saveFixture(
            workerId = pluginId,
            fixtureName = name,
            request = WorkerTestRequest(
                runtimeWorkerTypeId = runtimeId,
                parameters = state.parameters,
                inputs = state.selectedPaths.mapValues { (_, paths) ->
                    // Anything that is not an existing directory is treated as a file path.
                    val (folders, files) = paths.partition { File(it).isDirectory }
                    // For example, a path to an existing folder plus a path to a missing file give
                    // folders with the first and files with the second, because the check reads
                    // the file system at save time.
                    WorkerTestInputBinding(files = files, folders = folders)
                },
                executionPolicy = state.executionPolicy,
                assertions = state.assertions,
                sourceRevision = sourceRevision,
                fixtureRevision = state.fixtureRevision,
            ),
            sourceRevision = sourceRevision,
            schemaHash = resolvedSchemaHash,
            expectedFixtureRevision = state.fixtureRevision,
        )
    }.onSuccess { summary: WorkerTestFixtureSummary ->
        _uiState.update {
            // The selection switches to the name the store reports in the summary, not to the name
            // passed in.
            it.copy(testState = it.testState.copy(
                // Refresh the fixture list and revision token from the store after saving.
                fixtures = store.listFixtures(pluginId),
                fixtureRevision = store.fixtureRevision(pluginId),
                selectedFixture = summary.name,
                notice = "Saved fixture '${summary.name}' (${summary.fileCount} file(s)).",
            ))
        }
    }.onFailure { error ->
        _uiState.update {
            // When the exception has no message, the Kotlin string template prints "null" in the
            // notice.
            it.copy(testState = it.testState.copy(
                notice = "Could not save fixture: ${error.message}"
            ))
        }
    }
}
