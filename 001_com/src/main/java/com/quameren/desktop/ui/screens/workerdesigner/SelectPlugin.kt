package com.quameren.desktop.ui.screens.workerdesigner

import com.quameren.desktop.workerplugins.identity.CatalogWorkerPolicy
import kotlinx.coroutines.flow.update

/** Selects a plugin and loads its session state. */
internal suspend fun WorkerDesignerViewModel.runPluginSelection(pluginId: String) {
    // Any exception below, including a missing source, ends in the failure branch instead of
    // propagating.
    runCatching {
        // Catalog workers are resolved by their own selection loader.
        if (CatalogWorkerPolicy.isCatalogWorker(pluginId)) {
            return@runCatching loadCatalogWorkerSelection(pluginId)
        }

        // A missing source is thrown so the failure branch reports it with the requested id.
        val primaryData = loadOrMaterializePluginSource(pluginId)
            ?: throw IllegalStateException("Worker source not found: $pluginId")

        val session = primaryData.toPluginSession()
        val storedPluginId = primaryData.metadata.workerPluginId
        // Versions are keyed by the id stored in metadata, which may differ from the requested id.
        val versions = loadPluginVersions(storedPluginId)
        val latestVersion = versions.maxByOrNull { it.versionNumber }
        // A failed version read yields null.
        val canonicalVersion = latestVersion?.let { versionInfo ->
            runCatching {
                workerPluginPackageManager.readVersionSource(
                    pluginId = storedPluginId,
                    versionNumber = versionInfo.versionNumber,
                )
            }.getOrNull()
        }

        // Without plugin code there is no generated plugin, even when versions exist.
        val generatedPlugin = primaryData.workerPluginCode?.let { workerPluginCode ->
            val displayName = primaryData.metadata.displayName
            // The source as it is now is what gets built: its code, then its build script, then the
            // latest version's script, then a default built from the code. The latest version's
            // number is kept: a build over a built number takes the next free one.
            GeneratedWorkerPlugin(
                workerPluginId = storedPluginId,
                workerPluginName = displayName,
                workerPluginCode = workerPluginCode,
                buildGradleCode = primaryData.buildGradleCode
                    ?: canonicalVersion?.buildGradleCode
                    ?: generateDefaultBuildGradle(
                        pluginId = storedPluginId,
                        pluginName = displayName,
                        pluginCode = workerPluginCode,
                    ),
                versionNumber = canonicalVersion?.version?.versionNumber ?: latestVersion?.versionNumber,
            )
        }

        WorkerSelection(
            pluginId = primaryData.metadata.workerPluginId,
            session = session,
            generatedWorkerPlugin = generatedPlugin,
            pluginVersions = versions,
            plugins = listSourceAndPackagedPlugins(),
        )
    }.onSuccess { selection ->
        _uiState.update { state ->
            state.copy(
                selectedPluginId = selection.pluginId,
                currentSession = selection.session,
                generatedWorkerPlugin = selection.generatedWorkerPlugin,
                selectedPluginVersions = selection.pluginVersions,
                buildState = BuildState.Idle,
                error = null,
                sidebarState = state.sidebarState.copy(plugins = selection.plugins, isLoading = false),
            )
        }
        refreshTestState(selection.pluginId)
    }.onFailure { throwable ->
        _uiState.update {
            // Only the error changes; the previous selection stays on screen.
            it.copy(error = "Failed to load worker source: ${throwable.message}")
        }
    }
}
