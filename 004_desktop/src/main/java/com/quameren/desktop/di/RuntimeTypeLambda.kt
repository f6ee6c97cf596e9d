/*
 * Resolves a runtime worker type id from either a built-in type id or a worker plugin id and
 * version.
 */
package com.quameren.desktop.di

import com.quameren.desktop.workerplugins.loader.WorkerPluginManager

private class RuntimeTypeLambda(
    private val workerPluginManager: WorkerPluginManager,
) {
    suspend fun resolveRuntimeTypeId(
        builtInTypeId: String?,
        workerPluginId: String?,
        workerPluginVersion: Int?,
    ): String? {
        // The plugin id takes precedence over the built-in type id.
        val runtimeTypeId = workerPluginId ?: return builtInTypeId
        val plugin = workerPluginManager.getOrLoadPlugin(runtimeTypeId, workerPluginVersion)
        // If the plugin does not load, null is returned, and the built-in id is not used as a
        // fallback.
        return plugin?.runtimeWorkerTypeId
    }
}
