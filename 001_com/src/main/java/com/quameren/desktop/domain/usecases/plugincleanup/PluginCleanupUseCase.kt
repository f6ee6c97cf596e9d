/*
 * Offers three independent cleanups: clearing the preference store, deleting installed plugin
 * packages together with their runtime cache, and deleting plugin sources. Each one is wrapped in
 * runCatching, so a thrown failure comes back as a failed Result instead of propagating. Both file
 * cleanups resolve their directory under pluginsDirProvider when called. Installed-plugin cleanup
 * calls pluginUnload first.
 */
package com.quameren.desktop.domain.usecases.plugincleanup

import com.quameren.desktop.domain.preferences.PreferenceStore
import com.quameren.desktop.platform.AppPaths
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File

/**
 * Use cases for cleaning up different types of plugin-related data.
 * Each operation can be performed independently.
 *
 * The plugins directory and the plugin unload action are injectable.
 */
open class PluginCleanupUseCase(
    private val settings: PreferenceStore,
    private val pluginUnload: suspend () -> Unit = {},
    private val pluginsDirProvider: () -> File = { AppPaths.getAppDataDir() },
) {

    private val logger = KotlinLogging.logger {}

    suspend fun cleanAppSettings(): Result<Unit> = runCatching {
        logger.info { "Cleaning app settings..." }
        settings.clear()
        logger.info { "App settings cleaned successfully" }
    }

    suspend fun cleanInstalledPlugins(): Result<Unit> = runCatching {
        logger.info { "Cleaning installed plugins..." }

        // Unload plugins before deleting their package/JAR files.
        pluginUnload()

        val workersDir = File(pluginsDirProvider(), "workers")
        // If workers exists as a plain file rather than a directory, it is treated as missing and
        // left alone.
        if (workersDir.exists() && workersDir.isDirectory) {
            // Only .ipek and .jar files (any case) directly inside workers are matched. listFiles
            // returning null is treated as no files.
            val pluginFiles = workersDir.listFiles { file ->
                file.isFile && (file.extension.equals("ipek", ignoreCase = true) || file.extension.equals("jar", ignoreCase = true))
            } ?: emptyArray()

            // Every matched file is attempted before any failure is reported, so one undeletable
            // file does not stop the rest. Any failure makes the Result a failure and skips the
            // cache step.
            val failedToDelete = pluginFiles.filterNot { it.delete() }
            if (failedToDelete.isNotEmpty()) {
                val failedFiles = failedToDelete.joinToString { it.absolutePath }
                logger.warn { "Failed to delete plugin package/JAR files: $failedFiles" }
                error("Failed to delete plugin package/JAR files: $failedFiles")
            }

            val cacheDir = File(workersDir, ".cache")
            val cacheExists = cacheDir.exists()
            // A missing cache is not an error. deleteRecursively may remove part of the tree
            // before it returns false.
            val deletedRuntimeCache = cacheExists && cacheDir.deleteRecursively()
            if (cacheExists && !deletedRuntimeCache) {
                logger.warn { "Failed to delete runtime plugin cache: ${cacheDir.absolutePath}" }
                error("Failed to delete runtime plugin cache: ${cacheDir.absolutePath}")
            }
            // The message names the workers directory only when no cache was deleted.
            logger.info {
                "Deleted ${pluginFiles.size} plugin package/JAR files${if (deletedRuntimeCache) " and runtime cache" else " from ${workersDir.absolutePath}"}"
            }
        } else {
            logger.info { "Plugins directory does not exist: ${workersDir.absolutePath}" }
        }
    }

    suspend fun cleanPluginSources(): Result<Unit> = runCatching {
        logger.info { "Cleaning plugin source code..." }

        val sourcesDir = File(pluginsDirProvider(), "worker-sources")
        if (sourcesDir.exists() && sourcesDir.isDirectory) {
            if (sourcesDir.deleteRecursively()) {
                logger.info { "Deleted plugin sources directory: ${sourcesDir.absolutePath}" }
            } else {
                logger.warn { "Failed to delete plugin sources directory: ${sourcesDir.absolutePath}" }
                throw Exception("Failed to delete plugin sources directory")
            }
        } else {
            logger.info { "Plugin sources directory does not exist: ${sourcesDir.absolutePath}" }
        }
    }
}
