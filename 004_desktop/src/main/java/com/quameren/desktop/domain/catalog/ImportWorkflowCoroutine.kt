/*
 * Imports one catalog workflow into an existing workflow. The stages run in order: an app-version
 * check on the catalog entry, a download, a version check on the package itself, worker dependency
 * installs, optional sample extraction, and then a materialize-and-validate update of the target
 * workflow. Each stage stops on its first problem and returns an ImportFailure tagged with its
 * phase name; from sample extraction onward, failures go through importer.failure together with
 * the samples directory. On success the result is a CatalogSelected holding the updated workflow,
 * the materialization state and a summary.
 */
package com.quameren.desktop.domain.catalog

import com.quameren.desktop.version.RequirementChecker
import com.quameren.desktop.data.marketplace.CatalogFileRef
import com.quameren.desktop.data.marketplace.CatalogWorkflowEntry
import com.quameren.desktop.data.marketplace.workflows.PackageLoadResult
import com.quameren.desktop.domain.models.builder.CanvasPosition
import kotlinx.coroutines.CoroutineScope
import java.io.File
import java.util.UUID

/**
 * A full-file Catalog import of one workflow: compatibility, download, dependencies,
 * samples, materialize, validate, and cleanup of the temporary package file.
 *
 * Expected failures are returned as [ImportOutcome.ImportFailure].
 */
internal class ImportWorkflowCoroutine(
    private val entry: CatalogWorkflowEntry,
    private val importer: CatalogWorkflowImporter,
    private val file: File,
    private val targetWorkflowId: String,
    private val position: CanvasPosition,
) {

    internal suspend fun runSuspend(scope: CoroutineScope): ImportOutcome {
        val checker = RequirementChecker
        // A blank display name falls back to the flow id, so "" with flowId "a.b.sort" gives the
        // context Workflow "a.b.sort".
        val displayName = entry.displayName.ifBlank { entry.flowId }
        val context = "Workflow \"$displayName\""
        val incompatible = checker.failureMessage(
            requirement = entry.minAppVersion,
            currentVersion = importer.currentAppVersion,
            subject = context
        )
        // A non-null message means the entry's minimum version is not met, and nothing has been
        // downloaded yet.
        if (incompatible != null) {
            return ImportOutcome.ImportFailure(
                message = incompatible,
                phase = "package"
            )
        }

        val packageRef: CatalogFileRef = entry.files.packageFile
            ?: return ImportOutcome.ImportFailure(
                message = "The catalog entry has no workflow package file.",
                phase = "download"
            )
        // A null result covers both a failed download and a hash mismatch, so one message names
        // both causes.
        val packageBytes = importer.marketplaceClient.download(packageRef)
            ?: return ImportOutcome.ImportFailure(
                message = "Download failed or the workflow package hash did not verify.",
                phase = "download"
            )

        // The name embeds the sanitized flow id and the entry's latestVersion; createTempFile adds
        // a unique part between prefix and suffix.
        val tempFile = File.createTempFile(
            "ipekwf-${importer.sanitizeName(entry.flowId)}-v${entry.latestVersion}-",
            ".ipekwf"
        )
        try {
            tempFile.writeBytes(packageBytes)
            // The loader reads from a file, so the bytes must be written to tempFile first.
            val loaded = importer.packageLoader.load(tempFile)
            val pkg = when (loaded) {
                is PackageLoadResult.PackageLoadSuccess -> loaded.workflowPackage
                is PackageLoadResult.PackageLoadFailure -> return ImportOutcome.ImportFailure(
                    message = loaded.message,
                    phase = "package"
                )
            }

            // Both the manifest and the workflow carry their own requirement, and these can differ
            // from the catalog entry's value checked above; the first unmet one returns.
            for (required in listOf(pkg.manifest.minAppVersion, pkg.workflow.minAppVersion)) {
                val packageDisplayName = pkg.manifest.displayName.ifBlank { pkg.manifest.flowId }
                checker.failureMessage(
                    requirement = required,
                    currentVersion = importer.currentAppVersion,
                    subject = "Workflow \"$packageDisplayName\""
                )?.let { message ->
                    return ImportOutcome.ImportFailure(
                        message = message,
                        phase = "package"
                    )
                }
            }

            // The install outcomes are kept in deps and reused for the plugin list in the summary.
            val deps = importer.dependencyInstaller.installAll(pkg.manifest.requiredWorkers)
            if (!deps.succeeded) {
                return ImportOutcome.ImportFailure(
                    message = deps.failures.joinToString(transform = { it.message }, separator = "\n"),
                    phase = "dependencies"
                )
            }
            // Even after a successful install, remaining worker issues end the import, one issue
            // per line.
            importer.requiredWorkerIssues(pkg.manifest.requiredWorkers)
                .takeIf { it.isNotEmpty() }
                ?.let { issues ->
                    return ImportOutcome.ImportFailure(
                        message = issues.joinToString(separator = "\n"),
                        phase = "dependencies"
                    )
                }

            val samplesDirectory: File?
            if (pkg.samples.isNotEmpty()) {
                // For flowId "a.b.sort" and version 3 this gives imports/workflows/sort/v3/
                // followed by the first 8 UUID characters; an id ending in '.' uses "workflow".
                // The random part keeps repeated imports of one version apart.
                val relative = "imports/workflows/${
                    entry.flowId.substringAfterLast('.').ifBlank { "workflow" }
                }/v${pkg.manifest.version}/${UUID.randomUUID().toString().take(8)}"
                samplesDirectory = File(file, relative)
                // runCatching turns any exception from extraction into a "samples" failure.
                runCatching {
                    importer.packageLoader.extractSamples(tempFile, samplesDirectory)
                }.onFailure { error ->
                    return importer.failure(
                        samplesDirectory = samplesDirectory,
                        message = "Could not copy the package samples: ${error.message}",
                        phase = "samples"
                    )
                }
            } else {
                samplesDirectory = null
            }

            // The update lambda writes these two vars and the code below reads them, because
            // update returns only the workflow.
            var result: ImportResult? = null
            var postUpdateIssues: List<String> = emptyList()
            val updated = importer.workflowRepository.update(targetWorkflowId) { current ->
                val next = importer.materializer.materialize(
                    WorkflowMaterializationRequest(
                        workflow = pkg.workflow,
                        workspace = current,
                        samplesDir = samplesDirectory,
                        bundledContentRoot = file,
                        centerAt = position
                    )
                )
                result = next
                // Keeping current leaves the target unchanged; the errors are reported from result
                // after update returns.
                if (!next.success) return@update current
                // A failed validation keeps the current workflow unchanged.
                val issues = importer.workflowValidator?.invoke(next.workflow, file)
                if (issues.isNullOrEmpty()) {
                    next.workflow
                } else {
                    postUpdateIssues = issues
                    return@update current
                }
            }
            // A null result from update is reported as a missing target workflow.
            val importedWorkflow = updated ?: return importer.failure(
                samplesDirectory = samplesDirectory,
                message = "The target workflow no longer exists.",
                phase = "save"
            )
            // result stays null only if the lambda never ran.
            val materialized = result ?: return importer.failure(
                samplesDirectory = samplesDirectory,
                message = "The workflow update did not run.",
                phase = "save"
            )
            // A materialize failure is checked before validation issues, since a failed
            // materialization skips validation.
            if (!materialized.success) {
                return importer.failure(
                    samplesDirectory = samplesDirectory,
                    message = materialized.errors.joinToString("\n"),
                    phase = "materialize"
                )
            }
            if (postUpdateIssues.isNotEmpty()) {
                return importer.failure(
                    samplesDirectory = samplesDirectory,
                    message = postUpdateIssues.joinToString("\n"),
                    phase = "validate"
                )
            }

            // samplesDirectory is null in the summary when the package has no samples.
            val summary = ImportSummary(
                samplesDirectory = samplesDirectory?.path,
                credentialStubs = pkg.workflow.requiredCredentials,
                plugins = deps.outcomes.map { outcome ->
                    val manifest = outcome.manifest
                    // A blank plugin display name falls back to the last id segment, so
                    // "x.y.sorter" gives "sorter".
                    PluginStatus(
                        pluginId = manifest.pluginId,
                        version = manifest.version,
                        displayName = manifest.displayName
                            .ifBlank { manifest.pluginId.substringAfterLast('.') },
                        status = when (outcome) {
                            is PackageInstallOutcome.Downloaded -> "downloaded"
                            is PackageInstallOutcome.AlreadyInstalled -> "already installed"
                            is PackageInstallOutcome.ChecklistCell -> "failed"
                        }
                    )
                },
                droppedEdges = materialized.droppedEdges
            )

            return ImportOutcome.CatalogSelected(
                workflow = importedWorkflow,
                state = materialized.state,
                summary = summary
            )
        } finally {
            // Runs on every exit from the try, including the early returns, so the package file is
            // removed after success or failure alike.
            tempFile.delete()
        }
    }
}
