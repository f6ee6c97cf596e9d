/*
 * Maps each workflow to a sanitized directory, allocates numbered run folders under a per-path
 * lock, and checks that worker output folder names stay inside their run. The static helpers
 * handle the state/work scratch area for any folder they are given.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.Workflow

import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap

/**
 * Owns the on-disk layout of workflow runs:
 *
 * ```
 * baseDir/
 *   └── workflows/
 *       └── <workflow_name>/
 *           ├── run_1/
 *           │   ├── state/
 *           │   ├── <worker-a-output-folder>/
 *           │   └── <worker-b-output-folder>/
 *           ├── run_2/
 *           │   └── ...
 * ```
 *
 * Run allocation is serialized per workflow. [WorkflowFolders.stateDir] holds the run's state,
 * including `work/` scratch files, outside worker output folders; [WorkerInstance.config]
 * `outputFolderName` points inside [WorkflowFolders.runDir].
 */
class WorkflowRunStore2(private val baseDir: File) {

    companion object {
        /**
         * One lock object per canonical workflow path, shared by every store in the process;
         * nothing here removes entries.
         */
        private val runLocks = ConcurrentHashMap<String, Any>()

        /** Resolves a scratch file as `state/work/<fileName>` under the given folder. */
        fun resolveWorkFile(outputFolder: File, fileName: String): File =
            File(File(outputFolder, "state"), "work/$fileName")

        /** Deletes empty directories under `state/work/`, then `work` itself if it is empty. */
        fun cleanEmptyWorkDirs(outputFolder: File) {
            // listFiles returns null for a missing or non-directory path, so the loop is then
            // skipped.
            val workRoot = File(File(outputFolder, "state"), "work")
            // Only direct children are checked, so a folder holding just an empty subfolder stays.
            workRoot.listFiles()?.forEach { dir ->
                if (dir.isDirectory && dir.listFiles().isNullOrEmpty()) {
                    dir.delete()
                }
            }
            if (workRoot.isDirectory && workRoot.listFiles().isNullOrEmpty()) {
                workRoot.delete()
            }
        }
    }

    private val workflowsDirectory: File
        get() = File(baseDir, "workflows")

    fun workflowDirectory(workflow: Workflow): File =
        File(workflowsDirectory, sanitizeName(workflow.name))

    /** Creates the next `run_N` folder and its `state/` subfolder (serialized per workflow). */
    fun createRun(workflow: Workflow): WorkflowFolders {
        val workflowDir = workflowDirectory(workflow)
        // Canonical paths make different spellings of the same directory share one lock key.
        val canonicalWorkflowDir = workflowDir.canonicalFile
        Files.createDirectories(canonicalWorkflowDir.toPath())

        val lockKey = canonicalWorkflowDir.absolutePath
        val lock = runLocks.computeIfAbsent(lockKey) { Any() }
        synchronized(lock) {
            // Next number is the highest parsed run number plus one: run_1, run_3 and run_x give
            // 4; no run folders give 1.
            val nextRunNumber = canonicalWorkflowDir.listFiles()
                ?.asSequence()
                ?.filter(::isRunFolder)
                ?.mapNotNull(::parseRunNumber)
                ?.maxOrNull()
                ?.plus(1)
                ?: 1
            // The lock does not cover other processes, so mkdir can still find a folder in the
            // way.
            var runNumber = nextRunNumber
            var runDir = File(canonicalWorkflowDir, "run_$runNumber")
            // Skip numbers whose folder already exists, e.g. created concurrently.
            while (!runDir.mkdir()) {
                // mkdir returning false for a missing folder means it could not be created, so
                // retrying would not help.
                if (!runDir.exists()) {
                    error("Could not allocate run folder: ${runDir.absolutePath}")
                }
                runNumber++
                runDir = File(canonicalWorkflowDir, "run_$runNumber")
            }
            val stateDir = File(runDir, "state")
            // On failure the new run folder stays on disk and the error propagates.
            if (!stateDir.mkdir()) {
                error("Could not create run state folder: ${stateDir.absolutePath}")
            }
            return WorkflowFolders(canonicalWorkflowDir, runDir, stateDir)
        }
    }

    fun prepareOutputFolders(runDir: File, workflow: Workflow) {
        for (instance in workflow.workers) {
            // mkdirs' result is ignored; an invalid name throws and stops here, leaving earlier
            // workers' folders created.
            resolveOutputFolder(runDir, instance).mkdirs()
        }
    }

    fun resolveOutputFolder(runDir: File, worker: WorkerInstance): File {
        val folderName = worker.config.outputFolderName.trim()
        require(folderName.isNotEmpty()) { "Output folder name cannot be empty" }
        require(!File(folderName).isAbsolute) { "Output folder must be relative: $folderName" }

        // normalize removes "." and cancels "a/.." pairs, so "a/../b" becomes "b" and only leading
        // ".." survives, e.g. "../x".
        val normalizedRelativePath = Paths.get(folderName).normalize()
        require(!normalizedRelativePath.isAbsolute) { "Output folder must be relative: $folderName" }
        // Names such as "." or "a/.." normalize to an empty path and would point at the run folder
        // itself.
        require(normalizedRelativePath.toString().isNotBlank() && normalizedRelativePath.toString() != ".") {
            "Output folder name cannot resolve to the run folder"
        }
        require(normalizedRelativePath.none { it.toString() == ".." }) {
            "Output folder cannot contain '..': $folderName"
        }

        // Canonicalizing resolves symbolic links, so a link pointing out of the run folder fails
        // the prefix check even when the text looks relative.
        val resolved = runDir.resolve(normalizedRelativePath.toString())
        val canonicalResolved = resolved.canonicalFile
        val canonicalRunDir = runDir.canonicalFile
        require(canonicalResolved.toPath().startsWith(canonicalRunDir.toPath())) {
            "Output folder must stay inside the workflow run directory: $folderName"
        }
        return resolved
    }

    /**
     * "My Flow!" becomes "My_Flow"; names that differ only in removed characters map to the same
     * directory, and a name with no kept characters uses a hex hashCode.
     */
    private fun sanitizeName(name: String): String =
        name.replace(Regex("[^a-zA-Z0-9_ -]"), "")
            .replace(" ", "_")
            .take(50)
            .ifEmpty { "workflow_" + Integer.toHexString(name.hashCode()) }

    private fun isRunFolder(file: File): Boolean =
        file.isDirectory && file.name.startsWith("run_")

    /**
     * "run_007" parses as 7 and "run_abc" as null, which the caller drops.
     */
    private fun parseRunNumber(file: File): Int? =
        file.name.removePrefix("run_").toIntOrNull()
}
