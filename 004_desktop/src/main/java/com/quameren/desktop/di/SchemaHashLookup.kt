package com.quameren.desktop.di

import com.quameren.desktop.workerplugins.identity.WorkerIdResolver
import com.quameren.desktop.workerplugins.models.WorkerVersionKey
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import org.koin.core.scope.Scope

/**
 * Schema-hash lookup. Resolves the stable plugin id to its package
 * manifest via [WorkerPluginPackageManager] and returns the schemaHash
 * from the manifest entry matching the version number in the worker id,
 * or null when there is none or the lookup fails.
 */
class SchemaHashLookup(
    private val scope: Scope,
    private val manager: WorkerPluginPackageManager,
) : suspend (String) -> String? {
    override suspend fun invoke(workerId: String): String? {
        val stablePluginId = WorkerIdResolver.canonicalBasePluginId(workerId)
        val version = WorkerVersionKey.versionNumber(workerId)
        // Any exception from the package manager is caught here, so a failed lookup returns null,
        // the same as a missing package, manifest or version.
        return scope.runCatching {
            val pkg = manager.getPackage(stablePluginId)
            // Only the first manifest entry whose version number matches counts; later duplicates
            // are ignored.
            pkg?.manifest?.versions
                ?.firstOrNull { it.versionNumber == version }
                ?.schemaHash
        }.getOrNull()
    }
}
