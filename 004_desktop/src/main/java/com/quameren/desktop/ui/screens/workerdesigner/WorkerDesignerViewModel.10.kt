package com.quameren.desktop.ui.screens.workerdesigner

import androidx.lifecycle.ViewModel
import com.quameren.desktop.domain.workerplugin.PluginSourceData
import com.quameren.desktop.domain.workerplugin.WorkerPluginMetadata
import com.quameren.desktop.domain.workerplugin.WorkerPluginSourceManager
import com.quameren.desktop.workerplugins.identity.CatalogWorkerPolicy
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager

class WorkerDesignerViewModel(
    private val workerPluginSourceManager: WorkerPluginSourceManager,
    private val workerPluginPackageManager: WorkerPluginPackageManager,
) : ViewModel() {

    private suspend fun listSourceAndPackagedPlugins(): List<WorkerPluginMetadata> {
        val sourcePlugins = workerPluginSourceManager.listPlugins()
        // When an id exists as both source and package, the source entry is kept.
        val sourceIds = sourcePlugins.map { it.workerPluginId }.toSet()

        // Packaged plugins that already have an editable source are left out.
        val packagedPlugins = workerPluginPackageManager.listPackagesWithBundledInstalled()
            .map { pkg ->
                val manifest = pkg.manifest
                // Packaged entries carry a version label such as "v3" in place of a code preview.
                WorkerPluginMetadata(
                    workerPluginId = manifest.workerPluginId,
                    displayName = manifest.displayName,
                    description = manifest.description,
                    createdAt = manifest.createdAt,
                    updatedAt = manifest.updatedAt,
                    sourcePreview = "v${manifest.latestVersion}",
                )
            }
            .filter { it.workerPluginId !in sourceIds }

        // Newest updatedAt first; entries updated at the same time are ordered by displayName.
        return (sourcePlugins + packagedPlugins).sortedWith(
            compareByDescending<WorkerPluginMetadata> { it.updatedAt }.thenBy { it.displayName }
        )
    }

    // Without a source, the newest packaged version is written out as source and then loaded.
    private suspend fun loadOrMaterializePluginSource(workerId: String): PluginSourceData? {
        workerPluginSourceManager.loadPlugin(workerId)?.let { return it }
        // Catalog workers are never materialized from a package; with no source they yield null.
        if (CatalogWorkerPolicy.isCatalogWorker(workerId)) return null

        val pkg = workerPluginPackageManager.getPackage(workerId) ?: return null
        // Picks the highest versionNumber, not the last listed; a package with no versions yields
        // null.
        val latest = pkg.manifest.versions.maxByOrNull { it.versionNumber } ?: return null
        val source = workerPluginPackageManager.readVersionSource(workerId, latest.versionNumber)
        workerPluginSourceManager.createPluginFromGenerated(
            workerPluginId = pkg.manifest.workerPluginId,
            displayName = pkg.manifest.displayName,
            description = pkg.manifest.description,
        )
        workerPluginSourceManager.savePluginCode(
            workerPluginId = pkg.manifest.workerPluginId,
            workerKotlinCode = source.pluginCode,
            buildGradleCode = source.buildGradleCode,
        )
        // Reloads from the source manager so callers get the stored copy, which may still be null.
        return workerPluginSourceManager.loadPlugin(pkg.manifest.workerPluginId)
    }
}
