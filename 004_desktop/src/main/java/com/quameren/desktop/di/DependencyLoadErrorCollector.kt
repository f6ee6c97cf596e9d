/*
 * Turns worker dependencies into user-facing load error messages by asking the plugin manager to
 * load each distinct plugin id and version. Success and already-loaded outcomes add nothing, while
 * failures and SDK mismatches each add one message in input order. The class is itself a suspend
 * function type, so invoke only delegates to invokeWithDependencies.
 */
package com.quameren.desktop.di

import com.quameren.desktop.data.marketplace.workflows.WorkflowPackageWorkerDependency
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import com.quameren.desktop.workerplugins.models.WorkerPluginLoadResult

/**
 * Load all dependencies and collect load failures. Calls into
 * the plugin manager for each distinct dependency and maps
 * non-success outcomes into a user-facing error string. Returns
 * an empty list when every dependency loaded cleanly.
 */
class DependencyLoadErrorCollector(
    private val pluginManager: WorkerPluginManager,
) : suspend (List<WorkflowPackageWorkerDependency>) -> List<String> {
    suspend fun invokeWithDependencies(dependencies: List<WorkflowPackageWorkerDependency>): List<String> {
        return mutableListOf<String>().apply {
            // Entries with the same plugin id and version are loaded once, so two entries for a
            // plugin at v3 and one at v4 lead to two load calls.
            dependencies.distinctBy { it.pluginId to it.version }.forEach { dependency ->
                val message =
                    when (
                        val result =
                            pluginManager.loadPackageVersion(
                                pluginId = dependency.pluginId,
                                versionNumber = dependency.version,
                            )
                    ) {
                        is WorkerPluginLoadResult.Success,
                        is WorkerPluginLoadResult.AlreadyLoaded,
                        -> null

                        is WorkerPluginLoadResult.Failure ->
                            "Failed to load ${dependency.pluginId} v${dependency.version}: ${result.message}"

                        is WorkerPluginLoadResult.IncompatibleSdk ->
                            "Cannot load ${dependency.pluginId} v${dependency.version}: requires SDK ${result.requiredSdk}, app has ${result.currentSdk}"
                    }
                // Only non-null messages are added, so an empty input or an all-successful load
                // returns an empty list.
                message?.let(::add)
            }
        }
    }

    override suspend operator fun invoke(
        dependencies: List<WorkflowPackageWorkerDependency>,
    ): List<String> = invokeWithDependencies(dependencies)
}
