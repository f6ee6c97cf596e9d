/*
 * Turns run-backed pinned artifacts into portable records for a project handover, and checks those
 * records again when a package is read. collectPortablePins keeps only the pins whose canonical
 * file lies inside a matching run directory of their source workflow, and groups them by the pin's
 * workflowId. validatePackagePins returns null when every pin passes. Otherwise it returns a
 * user-facing message for the first problem it finds.
 */
package com.quameren.desktop.domain.projectpackage

import com.quameren.desktop.data.marketplace.projects.PackagePathValidator
import com.quameren.desktop.data.marketplace.projects.ProjectPackageManifest
import com.quameren.desktop.data.marketplace.workflows.PortablePinnedArtifact
import com.quameren.desktop.data.marketplace.workflows.PortableWorkflow
import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.usecases.builder.WorkflowRunStore2
import com.quameren.workerplugin.sdk.domain.ArtifactKind

import java.io.File

/**
 * Portable pin conversion and validation for project handovers.
 */
object ProjectPackagePins {
    fun collectPortablePins(
        workflowRoot: File,
        workflows: List<Workflow>,
        allPins: List<PinnedArtifact>,
    ): Map<String, List<PortablePinnedArtifact>> {
        // Run directories are made canonical so that the startsWith check below compares resolved
        // paths rather than raw strings.
        val runDirsByWorkflow = workflows.associate { workflow ->
            workflow.id to ProjectExporter2.listRunDirectories(workflowRoot, workflow)
                .map { run -> run.canonicalFile.toPath() }
        }
        return allPins.mapNotNull { pin ->
            val file = File(pin.path).canonicalFile
            if (!file.exists()) return@mapNotNull null
            // A pinned folder that yields no regular files is dropped, just like a missing file.
            if (file.isDirectory && ProjectExporter2.listRegularFiles(file).isEmpty()) return@mapNotNull null
            val runNumber = pin.runId
            val runDirs = runDirsByWorkflow[pin.sourceWorkflowId].orEmpty()
            // The pin is kept only if some run directory is named exactly like its runId and
            // contains the file. For example, runId "run_3" matches only a path below a directory
            // named run_3.
            if (runDirs.none { run ->
                    run.fileName.toString() == runNumber && file.toPath().startsWith(run)
                }
            ) {
                return@mapNotNull null
            }
            pin.workflowId to PortablePinnedArtifact(
                id = pin.id,
                sourceWorkflowId = pin.sourceWorkflowId,
                sourceWorkflowName = pin.sourceWorkflowName,
                runId = pin.runId,
                workerId = pin.workerId,
                outputPortId = pin.outputPortId,
                artifactManifestId = pin.artifactManifestId,
                path = file.relativeTo(workflowRoot).invariantSeparatorsPath,
                runRelativePath = file.relativeTo(
                    runDirsByWorkflow.getValue(pin.sourceWorkflowId)
                        .first { run -> run.fileName.toString() == pin.runId }
                        .toFile(),
                ).invariantSeparatorsPath,
                kind = pin.kind,
                format = pin.format,
                label = pin.label,
                pinnedAt = pin.pinnedAt,
            )
        }.groupBy({ it.first }, { it.second })
    }

    fun validatePackagePins(
        manifest: ProjectPackageManifest,
        workflowsById: Map<String, PortableWorkflow>,
    ): String? {
        val records = workflowsById.values.flatMap { it.pinnedArtifacts }
        // A package with no pins is valid whether or not it is a handover.
        if (records.isEmpty()) return null
        if (!manifest.handover) return "Only project handovers can contain run-backed pins."
        // Pin ids must be non-blank and unique. Comparing the size after distinct with the
        // original size catches any repeated id.
        if (records.any { it.id.isBlank() } || records.map { it.id }.distinct().size != records.size) {
            return "The file contains duplicate or empty pin identities."
        }
        val workflowsByIdMeta = manifest.contents.workflows.associateBy { it.id }
        records.forEach { record ->
            val metadata = workflowsByIdMeta[record.sourceWorkflowId]
                ?: return "A pin references a workflow that is not included."
            if (!Regex("run_[0-9]+").matches(record.runId) ||
                listOf(record.workerId, record.outputPortId, record.artifactManifestId).any { it.isBlank() }
            ) {
                return "A pin has incomplete run provenance."
            }
            // The slug is the directory name that WorkflowRunStore2 gives a workflow with this
            // name. Only the name is used, so the "." root does not affect the result.
            val slug = WorkflowRunStore2(File(".")).workflowDirectory(
                Workflow(name = metadata.name),
            ).name
            // For a slug "demo" and runId "run_7", the prefix is "workflows/demo/run_7/".
            val prefix = "workflows/$slug/${record.runId}/"
            if (!record.path.startsWith(prefix)) return "A pin points outside its included run folder."
            if (record.runRelativePath != null &&
                record.runRelativePath != record.path.removePrefix(prefix)
            ) {
                return "A pin has inconsistent run paths."
            }
            // The same tail is rebased into package history. For example,
            // workflows/demo/run_7/a.csv becomes history/<metadata.slug>/run_7/a.csv.
            val entryPath = "history/${metadata.slug}/${record.runId}/${record.path.removePrefix(prefix)}"
            if (PackagePathValidator.findPathProblem(entryPath) != null) {
                return "A pin has an unsafe run path."
            }
            // A file pin needs an exact entry. A folder pin is backed by any entry under its path.
            val backed = manifest.entries.any { entry ->
                entry.path == entryPath || (
                    record.kind == ArtifactKind.FOLDER &&
                        entry.path.startsWith("$entryPath/")
                )
            }
            if (!backed) return "A pin's backing file is missing from run history."
        }
        return null
    }
}
