/*
 * Builds a read-only summary of a workflow's output folders on disk. It finds the workflow folder
 * under workspaceRoot/workflows using a sanitized name and collects its run_ subfolders. It then
 * picks the highest-numbered run and, for each worker, inspects that worker's output folder inside
 * that run. Paths are reported relative to the workspace root with forward slashes, and only
 * directory listings are read.
 */
package com.quameren.desktop.assistant

import com.quameren.desktop.domain.models.builder.Workflow
import java.io.File
import java.nio.file.Paths

class WorkflowOutputScanner {

    fun summarize(
        workspaceRoot: File,
        workflow: Workflow
    ): WorkflowOutputSummary {
        val workflowDirectory = File(
            File(workspaceRoot, "workflows"),
            sanitizeWorkflowName(workflow.name)
        )
        // A missing or unreadable workflow folder gives an empty list, and runs whose suffix is
        // not a number sort last because they map to Int.MAX_VALUE.
        val runDirectories = workflowDirectory.listFiles()
            ?.filter { it.isDirectory && it.name.startsWith("run_") }
            ?.sortedWith(compareBy({ parseRunNumber(it) ?: Int.MAX_VALUE }))
            .orEmpty()
        // Non-numeric runs count as -1 here, so numeric runs win; for example, run_2, run_10 and
        // run_x give run_10.
        val latestRunDirectory = runDirectories.maxByOrNull { parseRunNumber(it) ?: -1 }

        return WorkflowOutputSummary(
            workflowDirRelativePath = relativePath(workflowDirectory, workspaceRoot),
            latestRunRelativePath = latestRunDirectory?.let { relativePath(it, workspaceRoot) },
            runRelativePaths = runDirectories.map { relativePath(it, workspaceRoot) },
            workerOutputs = workflow.workers.map { worker ->
                val relativeOutputFolder = normalizeOutputFolder(worker.config.outputFolderName)
                // With no run found, the path points at a literal run_N folder, which normally
                // does not exist, so the counts come out zero.
                val workerOutputDirectory = latestRunDirectory?.resolve(relativeOutputFolder)
                    ?: File(workflowDirectory, "run_N/$relativeOutputFolder")
                val childEntries = workerOutputDirectory.listFiles()?.toList().orEmpty()
                WorkerOutputSummary(
                    workerId = worker.id,
                    workerDisplayName = worker.effectiveDisplayName,
                    relativePath = relativePath(workerOutputDirectory, workspaceRoot),
                    exists = workerOutputDirectory.exists(),
                    fileCount = childEntries.count { it.isFile },
                    folderCount = childEntries.count { it.isDirectory },
                    sampleChildren = childEntries
                        .sortedWith(
                            compareBy<File> { !it.isDirectory }
                                .thenBy { it.name.lowercase() }
                        )
                        .take(8)
                        .map { child ->
                            if (child.isDirectory) {
                                "${child.name}/"
                            } else {
                                child.name
                            }
                        }
                )
            }
        )
    }

    // Only relative paths that stay inside the run folder are accepted.
    private fun normalizeOutputFolder(value: String): String {
        val normalized = value.trim()
        // Blank or absolute values are rejected before normalizing.
        if (normalized.isBlank() || File(normalized).isAbsolute) {
            return "invalid-output-folder"
        }

        val normalizedPath = Paths.get(normalized).normalize()
        // A value such as "a/.." normalizes to an empty path and is rejected here.
        if (normalizedPath.isAbsolute || normalizedPath.toString().isBlank() || normalizedPath.toString() == ".") {
            return "invalid-output-folder"
        }
        // normalize() keeps leading "..", as in "../x", which would point outside the run folder.
        if (normalizedPath.any { it.toString() == ".." }) {
            return "invalid-output-folder"
        }

        return normalizedPath.toString()
    }

    private fun parseRunNumber(file: File): Int? =
        file.name.removePrefix("run_").toIntOrNull()

    private fun relativePath(
        target: File,
        base: File
    ): String =
        runCatching {
            // relativeTo throws when no relative path exists, for example across different roots,
            // so the absolute path is used instead.
            target.relativeTo(base).path.replace('\\', '/')
        }.getOrElse {
            target.absolutePath.replace('\\', '/')
        }

    /**
     * Keeps only letters, digits, underscore, space and hyphen, turns spaces into underscores and
     * caps the result at 50 characters. If nothing remains, as with "!!!", the name becomes
     * "workflow_" plus the hex hash of the original.
     */
    private fun sanitizeWorkflowName(name: String): String = name
        .replace(Regex("[^a-zA-Z0-9_ -]"), "")
        .replace(" ", "_")
        .take(50)
        .ifEmpty { "workflow_" + Integer.toHexString(name.hashCode()) }
}
