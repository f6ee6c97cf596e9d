package com.quameren.desktop.domain.marketplace

import com.quameren.desktop.data.marketplace.CatalogDownloader
import com.quameren.desktop.data.marketplace.CatalogWorkflowEntry
import com.quameren.desktop.data.marketplace.downloadPackage
import com.quameren.desktop.data.marketplace.workflows.WorkflowPackageReader
import com.quameren.desktop.data.marketplace.workflows.WorkflowPackageResult
import com.quameren.desktop.data.marketplace.workflows.WorkflowPackageWorkerDependency
import com.quameren.desktop.domain.models.builder.CanvasPosition
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.repository.WorkflowRepository
import com.quameren.desktop.platform.AppConfig
import com.quameren.desktop.validation.PluginValidator
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Imports a catalog workflow package into an existing workflow: checks the app-version floors,
 * downloads and loads the package, installs its required workers through the
 * [WorkerDependencyInstaller], copies its samples into a per-import directory and merges the
 * package into the target workflow, returning a setup checklist.
 *
 * Each failure names its stage.
 *
 * @param workerCheck reports problems with the package's required workers after they were installed.
 * @param workflowValidator optional check over the merged workflow; any error keeps the target
 *   workflow unchanged and fails the import.
 * @param dispatcher where downloads and file work run.
 * @param appVersion the running app's version for the version gate.
 */
class WorkflowPackageImporter(
    private val catalogClient: CatalogDownloader,
    private val workflowStore: WorkflowRepository,
    private val dependencyResolver: WorkerDependencyInstaller,
    private val importOptions: ImportOptions = ImportOptions(),
    private val sampleCopier: WorkflowPackageReader = WorkflowPackageReader(),
    private val workerCheck: suspend (List<WorkflowPackageWorkerDependency>) -> List<String> = { emptyList() },
    private val workflowValidator: ((Workflow, File) -> List<String>)? = null,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val appVersion: String = AppConfig.version,
) {
    suspend fun importWorkflow(
        entry: CatalogWorkflowEntry,
        targetWorkflowId: String,
        workDir: File,
        position: CanvasPosition? = null,
    ): WorkflowInstallOutcome = withContext(dispatcher) {
        // Version gate on the catalog entry, before any download.
        val entryError = PluginValidator.checkMinAppVersion(
            minAppVersion = entry.minAppVersion,
            currentVersion = appVersion,
            subjectName = "Workflow \"${entry.displayName.ifBlank { entry.flowId }}\"",
        )
        // Nothing has been downloaded or written yet, so there is nothing to clean up.
        if (entryError != null) {
            return@withContext WorkflowInstallOutcome.WorkflowInstallFailed(
                reason = entryError,
                failedStage = "package",
            )
        }

        // Download; a null result means the download failed or the hash did not verify.
        val packageFile = entry.files.packageFile
            ?: return@withContext WorkflowInstallOutcome.WorkflowInstallFailed(
                "The catalog entry has no workflow package file.", "download",
            )
        // The bytes are held in memory until they are written to the temp file.
        val bytes = catalogClient.downloadPackage(packageFile)
            ?: return@withContext WorkflowInstallOutcome.WorkflowInstallFailed(
                "Download failed or the workflow package hash did not verify.", "download",
            )
        val packageTemp = File.createTempFile(
            "ipekwf-${entry.flowId.sanitizeName()}-v${entry.latestVersion}-", ".ipekwf",
        )
        // Every return below, early or not, passes through the finally block, so the temp file is
        // always deleted.
        try {
            packageTemp.writeBytes(bytes)

            val pkg = when (val loaded = sampleCopier.read(packageTemp)) {
                is WorkflowPackageResult.Invalid -> return@withContext WorkflowInstallOutcome.WorkflowInstallFailed(
                    loaded.reason, "package",
                )
                is WorkflowPackageResult.Success -> loaded.pkg
            }

            // Version gate on the manifest's and the embedded portable's floors too.
            val floors = listOf(pkg.manifest.minAppVersion, pkg.workflow.minAppVersion)
            // The first floor the running version does not meet fails the import, and later floors
            // are not checked.
            for (floor in floors) {
                val floorError = PluginValidator.checkMinAppVersion(
                    minAppVersion = floor,
                    currentVersion = appVersion,
                    subjectName = "Workflow \"${pkg.manifest.displayName.ifBlank { pkg.manifest.flowId }}\"",
                )
                if (floorError != null) {
                    return@withContext WorkflowInstallOutcome.WorkflowInstallFailed(
                        floorError, "package",
                    )
                }
            }

            // Dependencies: install the required workers, then check them.
            val installOutcome = dependencyResolver.installAll(pkg.manifest.requiredWorkers)
            if (!installOutcome.isSuccessful) {
                return@withContext WorkflowInstallOutcome.WorkflowInstallFailed(
                    reason = installOutcome.failures.joinToString("\n") { it.reason },
                    failedStage = "dependencies",
                )
            }
            // Runs only after every install succeeded, so it checks the workers as installed.
            val requiredWorkerProblems = workerCheck(pkg.manifest.requiredWorkers)
            if (requiredWorkerProblems.isNotEmpty()) {
                return@withContext WorkflowInstallOutcome.WorkflowInstallFailed(
                    reason = requiredWorkerProblems.joinToString("\n"),
                    failedStage = "dependencies",
                )
            }

            // Copy the package samples into a per-import directory before the save.
            val sampleDir = if (pkg.sampleEntries.isNotEmpty()) {
                // Only the last dotted segment is used, e.g. "com.acme.invoices" becomes
                // "invoices". A blank id or a trailing dot yields "workflow".
                val flowSegment = entry.flowId.substringAfterLast('.').ifBlank { "workflow" }
                // The 8-character random suffix gives each import its own directory, so
                // re-importing the same version does not overwrite earlier samples. Example:
                // imports/workflows/invoices/v2/3f9c0a1b.
                val importDir = File(workDir, "imports/workflows/$flowSegment/v${pkg.manifest.version}/${UUID.randomUUID().toString().take(8)}")
                try {
                    sampleCopier.extractSamples(packageTemp, importDir)
                } catch (caught: Throwable) {
                    return@withContext failResult(
                        importDir, "Could not copy the package samples: ${caught.message}", "samples",
                    )
                }
                importDir
            } else null

            // Materialise into the target workflow; a failed semantic check keeps the predecessor.
            var materialization: WorkflowMaterializationResult? = null
            var validationErrors: List<String> = emptyList()
            // The lambda's return value is what gets saved, so returning the predecessor keeps the
            // target workflow unchanged. The materialization result and validation errors are
            // captured in outer vars and checked only after the update returns.
            val saved = workflowStore.updateWorkflow(targetWorkflowId) { predecessor ->
                val result = importOptions.materialize(
                    WorkflowMaterializationRequest(
                        portable = pkg.workflow,
                        current = predecessor,
                        sampleRoot = sampleDir,
                        projectRoot = workDir,
                        viewportCenter = position,
                    ),
                )
                materialization = result
                if (!result.isSuccessful) {
                    predecessor
                } else {
                    // The semantic check runs only on a successful materialization, against the
                    // same workDir the samples were placed under.
                    val semanticErrors = workflowValidator?.invoke(result.workflow, workDir).orEmpty()
                    if (semanticErrors.isNotEmpty()) {
                        validationErrors = semanticErrors
                        predecessor
                    } else {
                        result.workflow
                    }
                }
            }
            // A null from the store means the target id was not found, so nothing was saved.
            if (saved == null) {
                return@withContext failResult(sampleDir, "The target workflow no longer exists.", "save")
            }
            // Null means the update lambda never ran, even though the store returned a workflow.
            val result = materialization
                ?: return@withContext failResult(sampleDir, "The workflow update did not run.", "save")
            if (!result.isSuccessful) {
                return@withContext failResult(sampleDir, result.errors.joinToString("\n"), "materialize")
            }
            if (validationErrors.isNotEmpty()) {
                return@withContext failResult(sampleDir, validationErrors.joinToString("\n"), "validate")
            }

            // The setup checklist.
            val dependencyNotes = installOutcome.outcomes.map { outcome ->
                val dep = outcome.dependency
                // The display name falls back to the last dotted segment of the plugin id, e.g.
                // "com.acme.ocr" becomes "ocr".
                WorkflowDependencyNote(
                    pluginId = dep.pluginId,
                    version = dep.version,
                    displayName = dep.displayName.ifBlank { dep.pluginId.substringAfterLast('.') },
                    outcome = when (outcome) {
                        is WorkflowDependencyOutcome.Downloaded -> "downloaded"
                        is WorkflowDependencyOutcome.AlreadyInstalled -> "already installed"
                        is WorkflowDependencyOutcome.Failed -> "failed"
                    },
                )
            }
            WorkflowInstallOutcome.WorkflowInstallAdded(
                workflow = saved,
                addedWorkerIds = result.addedWorkerIds,
                checklist = WorkflowSetupChecklist(
                    sampleImportDir = sampleDir?.path,
                    requiredCredentials = pkg.workflow.requiredCredentials,
                    dependencies = dependencyNotes,
                    warnings = result.warnings,
                ),
            )
        } finally {
            // The downloaded container is a scratch file; the sample directory is the durable part.
            packageTemp.delete()
        }
    }

    private fun failResult(
        sampleDir: File?, reason: String, failedStage: String,
    ): WorkflowInstallOutcome {
        // Remove the copied sample directory and up to two parents left empty by it.
        try {
            sampleDir?.deleteRecursively()
            var parent = sampleDir?.parentFile
            // The parent moves up only when a directory was found empty. A non-empty parent stops
            // the walk, and the second pass rechecks the same directory. Example: removing
            // .../imports/workflows/flow/v3/1a2b3c4d can also remove v3 and flow if they are
            // empty, but never workflows or imports.
            repeat(2) {
                val dir = parent
                if (dir != null && dir.list()?.isEmpty() == true) {
                    parent = dir.parentFile
                    dir.delete()
                }
            }
        } catch (ignored: Throwable) {
            // Best-effort cleanup; the failure result must still surface.
        }
        return WorkflowInstallOutcome.WorkflowInstallFailed(reason = reason, failedStage = failedStage)
    }

    // Replaces every character outside letters, digits, dot, underscore and hyphen, so no path
    // separator reaches the temp-file prefix. Example: "my flow/x" becomes "my_flow_x".
    private fun String.sanitizeName(): String = replace(Regex("[^A-Za-z0-9._-]"), "_")
}
