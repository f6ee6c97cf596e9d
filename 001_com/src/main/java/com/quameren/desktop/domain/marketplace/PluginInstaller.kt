/*
 * Checks a catalog worker's minimum app version, then downloads and verifies its package. It
 * writes the package to disk for the package manager and converts the merge outcome into a
 * PluginInstallResult. Each check returns a Failed result as soon as it fails, so later steps run
 * only after earlier ones pass.
 */
package com.quameren.desktop.domain.marketplace

import com.quameren.desktop.data.marketplace.CatalogCache
import com.quameren.desktop.data.marketplace.CatalogWorkerEntry
import com.quameren.desktop.platform.AppConfig
import com.quameren.desktop.workerplugins.packages.MergeVersionResult
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import com.quameren.desktop.version.RequirementChecker
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Downloads a catalog worker's `.ipek` package to a temporary file and merges it
 * through [WorkerPluginPackageManager.mergeDownloadedVersion]. The temporary file
 * is deleted afterwards.
 */
class PluginInstaller(
    private val repository: CatalogCache,
    private val packageManager: WorkerPluginPackageManager,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val workDir: String = AppConfig.version
) {

    suspend fun install(entry: CatalogWorkerEntry): PluginInstallResult = withContext(dispatcher) {
        // A non-null message means the requirement is not met. The label falls back to the plugin
        // id when the display name is blank.
        val minAppVersionError = RequirementChecker.failureMessage(
            entry.minAppVersion,
            workDir,
            "Worker \"${entry.displayName.ifBlank { entry.pluginId }}\""
        )
        if (minAppVersionError != null) return@withContext PluginInstallResult.Failed(minAppVersionError)
        val file = entry.files.ipek ?: return@withContext PluginInstallResult.Failed("Catalog entry has no package file")
        // A null from the cache becomes a Failed result. The whole package is held in memory as a
        // byte array.
        val bytes = repository.fetchVerifiedFile(file)
            ?: return@withContext PluginInstallResult.Failed("Download failed or the package hash did not verify")

        // Example: pluginId "my worker/x" with latestVersion 3 gives the prefix
        // "ipek-install-my_worker_x-v3-".
        val temp = File.createTempFile(
            "ipek-install-${sanitizeFileName(entry.pluginId)}-v${entry.latestVersion}-",
            ".ipek"
        )
        // The finally block removes the temporary file whether the merge returns or throws.
        // Exceptions from writing or merging are not caught here and reach the caller.
        try {
            temp.writeBytes(bytes)
            when (val result = packageManager.mergeDownloadedVersion(temp)) {
                is MergeVersionResult.Installed -> PluginInstallResult.Installed(
                    pluginId = result.pluginId,
                    versionNumber = result.versionNumber,
                    wasUpdate = result.wasUpdate
                )
                is MergeVersionResult.AlreadyInstalled -> PluginInstallResult.AlreadyInstalled(
                    pluginId = result.pluginId,
                    versionNumber = result.versionNumber
                )
                is MergeVersionResult.Refused -> PluginInstallResult.Failed(result.reason)
            }
        } finally {
            temp.delete()
        }
    }

    /**
     * Every character other than an ASCII letter, digit, dot, underscore or hyphen becomes an
     * underscore.
     */
    private fun sanitizeFileName(name: String): String = name.replace(Regex("[^A-Za-z0-9._-]"), "_")
}
