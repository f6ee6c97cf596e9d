package com.quameren.desktop.domain.workerplugin

import com.quameren.desktop.workerplugins.gradle.WorkerBuildGradleSupport
import com.quameren.desktop.workerplugins.identity.CatalogWorkerPolicy
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager

/**
 * Clones an installed worker's packaged source into a new standalone Builder project.
 *
 * Only **user-owned** identities may be created: ids under the reserved `run.ipek.` vendor namespace (and any Ipek catalog
 * worker id) are rejected. The clone gets its own fresh source folder; the installed worker stays untouched.
 */
class DuplicateWorkerUseCase(
    private val packageManager: WorkerPluginPackageManager,
    private val sourceManager: WorkerPluginSourceManager
) {

    sealed interface Result {
        data class Duplicated(val newPluginId: String, val sourceFolderPath: String) : Result
        data class Failed(val reason: String) : Result
    }

    /**
     * @param sourceId the installed package's deployment identity to copy from
     * @param version the exact package version whose source is copied
     * @param newId the id for the clone (trimmed, lowercased and sanitized; must not start with the reserved `run.ipek.`
     *   prefix)
     * @param newName the human-readable name for the clone
     */
    suspend fun duplicate(
        sourceId: String,
        version: Int,
        newId: String,
        newName: String
    ): Result {
        val name = newName.trim()
        if (name.isBlank()) return Result.Failed("Enter a name for the new worker.")
        // Lowercasing before the prefix check makes "Run.Ipek.x" count as reserved too.
        val typedId = newId.trim().lowercase()
        if (typedId.isBlank()) return Result.Failed("Enter an id for the new worker.")
        val cleanId = sourceManager.sanitizePluginId(typedId)
        if (cleanId.isBlank()) return Result.Failed("The id \"$typedId\" contains no usable characters.")
        // The reserved prefix is tested on the typed id, before sanitizing could alter it, while
        // the catalog lookup uses the sanitized id that would actually be created.
        if (typedId.startsWith(RESERVED_VENDOR_PREFIX) || CatalogWorkerPolicy.isCatalogWorker(cleanId)) {
            return Result.Failed(
                "Ids starting with \"$RESERVED_VENDOR_PREFIX\" are reserved for Ipek catalog workers — " +
                    "use your own namespace, e.g. \"my.${cleanId.substringAfterLast('.')}\"."
            )
        }
        // Both the Builder sources and the installed library are checked so the clone's id
        // collides with neither.
        if (sourceManager.loadPlugin(cleanId) != null) {
            return Result.Failed("A worker source with id \"$cleanId\" already exists in the Builder.")
        }
        if (packageManager.getPackage(cleanId) != null) {
            return Result.Failed("A worker with id \"$cleanId\" is already installed in your library.")
        }

        // Any exception from reading the packaged source becomes a Failed result carrying its
        // message.
        val packaged = runCatching { packageManager.readVersionSource(sourceId, version) }
            .getOrElse { return Result.Failed(it.message ?: "Could not read the worker's packaged source.") }
        if (packaged.pluginCode.isBlank()) {
            return Result.Failed("This worker version ships no source code to duplicate.")
        }
        val originalId = packaged.manifest.workerPluginId
        // Only quoted literals exactly equal to the original id are rewritten, e.g. "a.b" becomes
        // "my.b"; an id inside a longer string stays as it was.
        val pluginCode = packaged.pluginCode
            .replace("\"$originalId\"", "\"$cleanId\"")
            .let { code ->
                if (packaged.manifest.displayName.isNotBlank()) {
                    // Rewrites only the exact `name = "<old display name>"` form; a blank old name
                    // is skipped so an empty `name = ""` is not replaced.
                    code.replace("name = \"${packaged.manifest.displayName}\"", "name = \"$name\"")
                } else {
                    code
                }
            }
        val editableBuild = WorkerBuildGradleSupport.editableBuildGradle(
            packageName = cleanId,
            source = packaged.buildGradleCode
        )
        // Rejecting unresolved aliases here, before createPluginFromGenerated, means no source
        // folder is created for a clone that cannot build.
        if (editableBuild.unresolvedAliases.isNotEmpty()) {
            return Result.Failed(
                "The installed worker uses dependency aliases that Ipek cannot convert for a standalone build: " +
                    editableBuild.unresolvedAliases.joinToString() + "."
            )
        }

        val created = sourceManager.createPluginFromGenerated(
            workerPluginId = cleanId,
            displayName = name,
            description = packaged.manifest.description
        )
        sourceManager.savePluginCode(created.metadata.workerPluginId, pluginCode, editableBuild.content)
        return Result.Duplicated(created.metadata.workerPluginId, created.sourceFolder.absolutePath)
    }

    private companion object {
        /** Reserved for Ipek catalog workers. */
        const val RESERVED_VENDOR_PREFIX = "run.ipek."
    }
}
