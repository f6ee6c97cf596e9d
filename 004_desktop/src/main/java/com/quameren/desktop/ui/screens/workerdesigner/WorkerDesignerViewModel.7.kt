package com.quameren.desktop.ui.screens.workerdesigner

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.domain.workerplugin.DuplicateWorkerUseCase
import com.quameren.desktop.workerplugins.identity.CatalogWorkerPolicy
import com.quameren.desktop.workerplugins.identity.WorkerIdResolver
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class WorkerDesignerViewModel(
    private val duplicateWorkerUseCase: com.quameren.desktop.domain.workerplugin.DuplicateWorkerUseCase,
    private val analyticsService: AnalyticsTracker,
    private val ioDispatcher: CoroutineDispatcher
) : ViewModel() {

    private val _uiState = MutableStateFlow(WorkerDesignerUiState())

    private var buildJob: Job? = null

    /**
     * Downloads Gradle in the background.
     */
    fun downloadGradle() {
        viewModelScope.launch {
            val gradleVersion = getGradleVersionFromWrapper()

            _uiState.update {
                it.copy(
                    buildSetupState = it.buildSetupState.copy(
                        gradleStatus = GradleStatus.Downloading(gradleVersion)
                    )
                )
            }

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

            // The build only starts automatically after a successful download. A failed download
            // leaves the error status for the user to see.
            if (result.success) checkAndAutoBuild()
        }
    }

    /**
     * Closes the setup dialog and starts the build.
     */
    fun buildAnyway() {
        dismissSetupDialog()
        buildAndInstallPlugin()
    }

    fun dismissSetupDialog() {
        // This replaces the whole setup state with defaults, so any gradleStatus is discarded too.
        _uiState.update { it.copy(buildSetupState = BuildSetupState(showSetupDialog = false)) }
    }

    fun cancelBuild() {
        // This does nothing, not even tracking, unless a build job is currently running.
        if (buildJob?.isActive != true) return
        analyticsService.track(
            AnalyticsEvent.BUTTON_CLICKED,
            builderAnalyticsProperties() + mapOf(AnalyticsKey.BUTTON_ID to "cancel_generated_worker_build")
        )
        buildJob?.cancel()
        // Only a Building state drops back to Idle. An Error or other state set meanwhile is kept.
        _uiState.update {
            it.copy(
                buildState = if (it.buildState is BuildState.Building) BuildState.Idle else it.buildState
            )
        }
    }

    private fun refuseCatalogWorkerBuild(pluginId: String): Boolean {
        // This returns false for non-catalog ids so the caller goes on. It returns true after the
        // read-only error is set.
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

    fun duplicateSelectedWorker(newPluginId: String, newDisplayName: String) {
        val current = _uiState.value
        // With no selected plugin this returns silently. Nothing is tracked and no error is shown.
        val selectedId = current.selectedPluginId ?: return
        // Prefer the version of the generated plugin. Otherwise fall back to the highest installed
        // version, e.g. installed versions 1, 3 and 2 give 3.
        val version = current.generatedWorkerPlugin?.versionNumber
            ?: current.selectedPluginVersions.maxOfOrNull { it.versionNumber }
        // The click is tracked before the version check, so a refused duplicate still counts as a
        // click.
        analyticsService.track(
            AnalyticsEvent.BUTTON_CLICKED,
            builderAnalyticsProperties() + mapOf(AnalyticsKey.BUTTON_ID to "duplicate_worker")
        )
        if (version == null) {
            _uiState.update { it.copy(errorMessage = "This worker has no installed version to duplicate.") }
            return
        }
        viewModelScope.launch(ioDispatcher) {
            when (val result = duplicateWorkerUseCase.duplicate(selectedId, version, newPluginId, newDisplayName)) {
                is DuplicateWorkerUseCase.Result.Duplicated -> selectPlugin(result.newPluginId)
                is DuplicateWorkerUseCase.Result.Failed -> _uiState.update { it.copy(errorMessage = result.reason) }
            }
        }
    }
}
