/*
 * Resolves a workflow package's worker dependencies one at a time on the given dispatcher (IO by
 * default), giving one outcome per dependency in input order. Each dependency is first checked
 * against the package manager's installed versions and provenance. Bytes are fetched from the
 * catalog cache only when that check does not end it. Fetched bytes pass through a temporary file
 * into the package manager's merge, whose result maps to Downloaded, AlreadyInstalled or Failed.
 */
package com.quameren.desktop.domain.marketplace

import com.quameren.desktop.data.marketplace.CatalogCache
import com.quameren.desktop.data.marketplace.workflows.WorkflowPackageWorkerDependency
import com.quameren.desktop.workerplugins.identity.WorkerIdResolver
import com.quameren.desktop.workerplugins.packages.MergeVersionResult
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import com.quameren.desktop.workerplugins.packages.WorkerPluginVersionStatus
import com.quameren.desktop.workerplugins.provenance.WorkerOrigin
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Installs the Worker versions a Workflow Package depends on: each
 * dependency that is not already covered is downloaded from the catalog
 * and merged through [WorkerPluginPackageManager.mergeDownloadedVersion].
 * Refused packages are reported with the reason the merge gave.
 */
class WorkerDependencyInstaller(
    private val catalog: CatalogCache,
    private val packageManager: WorkerPluginPackageManager,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * Dependencies are handled sequentially, so one slow download delays the rest; an empty list
     * yields a resolution with no outcomes.
     */
    suspend fun installAll(dependencies: List<WorkflowPackageWorkerDependency>): WorkflowDependencyResolution =
        withContext(dispatcher) {
            val outcomes = dependencies.map { dep -> installDependency(dep) }
            WorkflowDependencyResolution(outcomes)
        }

    private suspend fun installDependency(dep: WorkflowPackageWorkerDependency): WorkflowDependencyOutcome {
        // The canonical id is used for every package-manager lookup, while messages keep the raw
        // id from the dependency.
        val pluginId = WorkerIdResolver.canonicalPluginId(dep.pluginId)
        val installedVersions = packageManager.getPackage(pluginId)?.manifest?.versions.orEmpty()
        // Only an exact version match with BUILT status counts; a matching version in any other
        // status falls through to the download path.
        val alreadyBuilt = installedVersions.any {
            it.versionNumber == dep.version && it.status == WorkerPluginVersionStatus.BUILT
        }
        if (alreadyBuilt) {
            // An installed BUILT version is kept as is when catalog provenance
            // covers this version or there is nothing to download; otherwise
            // the package is downloaded and merged again.
            val existing = packageManager.provenanceOf(pluginId)
            // An empty catalogVersions set counts as covering every version; with catalogVersions
            // {1, 2}, a dependency on version 3 is not covered and is re-downloaded when it has a
            // package file.
            val coveredByCatalog = existing != null
                && existing.origin == WorkerOrigin.CATALOG
                && (existing.catalogVersions.isEmpty() || dep.version in existing.catalogVersions)
            if (coveredByCatalog || dep.packageFile == null) {
                return WorkflowDependencyOutcome.AlreadyInstalled(dep)
            }
        } else if (dep.packageFile == null) {
            return WorkflowDependencyOutcome.Failed(
                dep, "${dep.pluginId} v${dep.version} is not installed and the workflow carries no download reference for it.",
            )
        }

        val handle = dep.packageFile
            ?: return WorkflowDependencyOutcome.Failed(
                dep, "${dep.pluginId} v${dep.version} has no download reference.",
            )

        // A null result is reported as a failure before any temp file is created.
        val bytes = catalog.fetchVerifiedFile(handle)
        if (bytes == null) {
            return WorkflowDependencyOutcome.Failed(
                dep, "Download failed or the package hash did not verify for ${dep.pluginId} v${dep.version}.",
            )
        }

        // The plugin id is sanitized so it cannot put separators or other unsafe characters into
        // the temp file prefix.
        val tempFile = File.createTempFile("ipekwf-dep-${sanitizeFileNamePart(dep.pluginId)}-v${dep.version}-", ".ipek")
        return try {
            tempFile.writeBytes(bytes)
            when (val result = packageManager.mergeDownloadedVersion(tempFile)) {
                is MergeVersionResult.Installed -> {
                    WorkflowDependencyOutcome.Downloaded(dep, result.wasUpdate)
                }
                is MergeVersionResult.AlreadyInstalled -> {
                    WorkflowDependencyOutcome.AlreadyInstalled(dep)
                }
                is MergeVersionResult.Refused -> {
                    WorkflowDependencyOutcome.Failed(
                        dep, "${dep.pluginId} v${dep.version} blocked the add: ${result.reason}",
                    )
                }
            }
        } finally {
            // Runs whether the merge installs, refuses or throws, so no downloaded package stays
            // on disk.
            tempFile.delete()
        }
    }

    /**
     * For example, "acme/ocr tool" becomes "acme_ocr_tool".
     */
    private fun sanitizeFileNamePart(value: String): String =
        value.replace(Regex("[^A-Za-z0-9._-]"), "_")
}
