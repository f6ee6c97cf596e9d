/*
 * Builds a worker test target by loading a plugin, then adding the registered worker type's name
 * and description and the manifest's schema hash for that version.
 */
package com.quameren.desktop.di

import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.usecases.workertest.WorkerTestTarget
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import org.koin.core.scope.Scope

private class WorkerPluginLoadLambda(
    private val workerPluginManager: WorkerPluginManager,
    private val scope: Scope,
    private val workerPluginPackageManager: WorkerPluginPackageManager,
) {
    suspend fun loadPluginDescriptor(pluginTypeId: String): WorkerTestTarget? {
        // An id whose plugin cannot be loaded yields null.
        val plugin = workerPluginManager.getOrLoadPlugin(pluginTypeId) ?: return null
        // The registry is taken from the Koin scope on each call; a missing type falls back to the
        // schema metadata name and a null description.
        val spec = scope.get<WorkerTypeRegistry>().getType(plugin.runtimeWorkerTypeId)
        val pkg = workerPluginPackageManager.getPackage(plugin.workerPluginId)
        // schemaHash is set only when a manifest entry's version number equals the loaded
        // plugin's; otherwise it is null.
        val versionInfo = pkg?.manifest?.versions?.find { it.versionNumber == plugin.versionNumber }
        return WorkerTestTarget(
            runtimeWorkerTypeId = plugin.runtimeWorkerTypeId,
            workerPluginId = plugin.workerPluginId,
            versionNumber = plugin.versionNumber,
            executorClass = plugin.executorClass,
            schema = plugin.schema,
            workerName = spec?.nodeName() ?: plugin.schema.metadata.name,
            schemaHash = versionInfo?.schemaHash,
            inputHash = DependencyModules.sha256File(plugin.jarFile),
            nodeDescription = spec?.nodeDescription(),
        )
    }
}
