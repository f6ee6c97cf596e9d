/*
 * Turns each pinned Worker dependency into one outcome in a DependencyReport. installAll runs
 * installDependency for every dependency on the dispatcher and turns any non-cancellation failure
 * into a checklist cell, so one bad dependency does not stop the others. installDependency first
 * checks the package index and provenance. When the build is missing or not confirmed, it
 * downloads the package, writes it to a temporary `.ipek` file and hands that file to the package
 * manager's merge. The temporary file is deleted afterwards.
 */
package com.quameren.desktop.domain.catalog

import com.quameren.desktop.data.marketplace.MarketplaceClient
import com.quameren.desktop.data.marketplace.workflows.WorkflowPackageWorkerDependency
import com.quameren.desktop.workerplugins.identity.WorkerIdResolver
import com.quameren.desktop.workerplugins.packages.MergeVersionResult
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import com.quameren.desktop.workerplugins.packages.WorkerPluginVersionStatus
import com.quameren.desktop.workerplugins.provenance.WorkerOrigin
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves a Workflow's external Worker dependencies: for each pinned [WorkflowPackageWorkerDependency],
 * confirms an installed `.ipek` build at the exact pinned version, or downloads that exact version from its
 * packaged `.ipek` reference and installs it through [WorkerPluginPackageManager.mergeDownloadedVersion].
 */
class WorkflowDependencyInstaller(
    private val downloader: MarketplaceClient,
    private val packageManager: WorkerPluginPackageManager,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * Resolves every external Worker dependency on [dispatcher] and returns the per-dependency outcomes.
     */
    suspend fun installAll(dependencies: List<WorkflowPackageWorkerDependency>): DependencyReport =
        withContext(dispatcher) {
            val outcomes = dependencies.map { dependency ->
                runCatching { installDependency(dependency) }
                    .getOrElse {
                        // runCatching also catches CancellationException, so rethrowing it here is
                        // what lets the caller's cancellation stop the loop.
                        if (it is CancellationException) throw it
                        // If the exception has no message, the cell falls back to a fixed phrase.
                        PackageInstallOutcome.ChecklistCell(
                            dependency,
                            "${dependency.pluginId}: ${it.message ?: "the install did not complete"}.",
                        )
                    }
            }
            // Outcomes keep the input order, and an empty list gives an empty report.
            DependencyReport(outcomes)
        }

    private suspend fun installDependency(dependency: WorkflowPackageWorkerDependency): PackageInstallOutcome {
        // Index and provenance lookups use the canonical id, while messages and the temp-file name
        // use the raw dependency.pluginId.
        val pluginId = WorkerIdResolver.canonicalPluginId(dependency.pluginId)
        val indexedPackage = packageManager.getPackage(pluginId)?.manifest
        // A version only counts if its number matches exactly and its status is BUILT. A missing
        // package or manifest gives false.
        val installed = indexedPackage?.versions?.any {
            it.versionNumber == dependency.version && it.status == WorkerPluginVersionStatus.BUILT
        } ?: false

        if (installed) {
            // Installed at the pinned version. It already satisfies the dependency when it is a Catalog
            // install covering the pinned version, or when there is no package file to fetch; otherwise
            // the package is re-downloaded so the merge can install or refuse it.
            val provenance = packageManager.provenanceOf(pluginId)
            // An empty catalogVersions list counts as covering every version. With [1.0, 2.0], a
            // pin of 2.0 is satisfied, while a pin of 3.0 with a packageFile falls through to a
            // re-download.
            val catalogSatisfies = provenance?.origin == WorkerOrigin.CATALOG &&
                (provenance.catalogVersions.isEmpty() || dependency.version in provenance.catalogVersions)
            if (catalogSatisfies || dependency.packageFile == null) {
                return PackageInstallOutcome.AlreadyInstalled(dependency)
            }
        } else if (dependency.packageFile == null) {
            return PackageInstallOutcome.ChecklistCell(
                dependency,
                "${dependency.pluginId} v${dependency.version} is not installed and the workflow carries no download reference for it.",
            )
        }

        val file = dependency.packageFile
            ?: return PackageInstallOutcome.ChecklistCell(
                dependency,
                "${dependency.pluginId} v${dependency.version} has no download reference.",
            )
        // A null result covers both a failed download and a failed hash check.
        val bytes = downloader.download(file)
            ?: return PackageInstallOutcome.ChecklistCell(
                dependency,
                "Download failed or the package hash did not verify for ${dependency.pluginId} v${dependency.version}.",
            )
        // A sanitized plugin id in the prefix keeps path characters out of the name, so "acme/ocr"
        // becomes "acme_ocr".
        val temp = File.createTempFile("ipekwf-dep-${dependency.pluginId.sanitizeFileName()}-v${dependency.version}-", ".ipek")
        try {
            temp.writeBytes(bytes)
            // Each merge result maps to one outcome, and a refusal carries its reason into the
            // checklist message.
            return when (val result = packageManager.mergeDownloadedVersion(temp)) {
                is MergeVersionResult.Installed ->
                    PackageInstallOutcome.Downloaded(dependency, wasUpdate = result.wasUpdate)
                is MergeVersionResult.AlreadyInstalled ->
                    PackageInstallOutcome.AlreadyInstalled(dependency)
                is MergeVersionResult.Refused ->
                    PackageInstallOutcome.ChecklistCell(
                        dependency,
                        "${dependency.pluginId} v${dependency.version} blocked the add: ${result.reason}",
                    )
            }
        } finally {
            // The file is deleted whether the merge returns or throws. A thrown exception still
            // reaches installAll, which records it as a checklist cell.
            temp.delete()
        }
    }

    /**
     * Each character outside letters, digits, dot, underscore and hyphen becomes one underscore,
     * so "my plugin@2" becomes "my_plugin_2".
     */
    private fun String.sanitizeFileName(): String = replace(Regex("""[^A-Za-z0-9._-]"""), "_")
}
