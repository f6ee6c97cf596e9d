package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.Workflow

import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap

/**
 * Manages workflow run directories on disk.
 *
 * Layout:
 *   <baseDir>/workflows/<SanitizedWorkflowName>/
 *     run_1/
 *       state/
 *         work/<workerInstanceId>/
 *     run_2/
 *       ...
 */
class WorkflowRunStore(
    private val baseDir: File
) {

    private val workflowsDir: File get() = File(baseDir, "workflows")

    /**
     * Compute (without creating) the workflow's group folder — same path
     * [createRun] uses.
     */
    fun workflowFolder(workflow: Workflow): File {
        val folderName = sanitizeName(workflow.name)
        return File(workflowsDir, folderName)
    }

    /** Creates the next sequentially-numbered run folder for this workflow.
     *  Concurrent runners for the same workflow get distinct, non-clashing
     *  `run_N` dirs. */
    fun createRun(workflow: Workflow): WorkflowRun {
        val folderName = sanitizeName(workflow.name)
        // Canonical form makes different spellings of the same folder map to one lock key below.
        val groupFolder = File(workflowsDir, folderName).canonicalFile
        Files.createDirectories(groupFolder.toPath())

        // The lock map lives in the companion, so every store in this process shares one lock per
        // group folder.
        val lock = folderLocks.computeIfAbsent(groupFolder.absolutePath) { Any() }
        synchronized(lock) {
            // Numbering continues past the highest existing run, and gaps are never reused. For
            // example, run_1 and run_3 give run_4. An unreadable or empty folder starts at run_1.
            val prospective = groupFolder.listFiles()?.asSequence()
                ?.filter { it.isRunFolder() }
                ?.mapNotNull { it.parseRunNumber() }
                ?.maxOrNull()
                ?: 0

            var allocated = prospective + 1
            while (true) {
                val dir = File(groupFolder, "run_$allocated")
                // mkdir returns false when the folder already exists, which includes one created
                // by another process between the listing and here.
                if (dir.mkdir()) {
                    val state = File(dir, "state")
                    if (!state.mkdir()) {
                        throw IllegalStateException(
                            "Could not create run state folder: ${state.absolutePath}"
                        )
                    }
                    return WorkflowRun(parent = groupFolder, directory = dir, stateDir = state)
                }
                // The folder already exists (e.g. a parallel runner took the slot):
                // try the next number.
                if (!dir.exists()) {
                    // If mkdir failed and nothing exists at that path, the failure is not a taken
                    // slot, so retrying would loop forever.
                    throw IllegalStateException(
                        "Could not allocate run folder: ${dir.absolutePath}"
                    )
                }
                allocated++
            }
        }
    }

    /**
     * Create the per-worker output folder for every worker in the workflow.
     */
    fun createOutputFolders(runDir: File, workflow: Workflow) {
        // An invalid output folder name throws partway through, and folders already created for
        // earlier workers stay on disk.
        for (worker in workflow.workers) {
            resolveOutputFolder(runDir, worker).mkdirs()
        }
    }

    /**
     * Resolve (and validate) the per-worker output folder under [runDir].
     * Enforces:
     *   - relative, non-blank
     *   - no `..` segments (after normalization)
     *   - resolved path stays inside [runDir]
     * Throws [IllegalArgumentException] on any violation.
     */
    fun resolveOutputFolder(runDir: File, worker: WorkerInstance): File {
        val rel = worker.config.outputFolderName.trim()
        require(rel.isNotEmpty()) { "Output folder name cannot be empty" }

        val relFile = File(rel)
        // The check runs on both the raw File and the normalized Path, so either form being
        // absolute is rejected.
        require(!relFile.isAbsolute) { "Output folder must be relative: $rel" }

        // Normalizing collapses "a/./b/../c" to "a/c", but a leading ".." survives, as in "../x",
        // and is caught below.
        val normalized = Paths.get(rel).normalize()
        require(!normalized.isAbsolute) { "Output folder must be relative: $rel" }
        require(normalized.toString().isNotBlank() && normalized.toString() != ".") {
            "Output folder name cannot resolve to the run folder"
        }
        require(normalized.none { it.toString() == ".." }) {
            "Output folder cannot contain '..': $rel"
        }

        val resolved = runDir.resolve(normalized.toString())
        val canonicalResolved = resolved.canonicalFile
        val canonicalRoot = runDir.canonicalFile
        // The canonical comparison also resolves symlinks, so a link inside runDir that points
        // outside it is rejected.
        require(canonicalResolved.toPath().startsWith(canonicalRoot.toPath())) {
            "Output folder must stay inside the workflow run directory: $rel"
        }
        // The returned path is the non-canonical one, built under runDir exactly as given.
        return resolved
    }

    private fun File.isRunFolder(): Boolean =
        isDirectory && name.startsWith("run_")

    /**
     * "run_07" parses as 7, and "run_abc" gives null and is skipped.
     */
    private fun File.parseRunNumber(): Int? = name.removePrefix("run_").toIntOrNull()

    /**
     * "My Flow: v2!" becomes "My_Flow_v2". Names that sanitize to the same text share one group
     * folder and its run numbering.
     */
    private fun sanitizeName(name: String): String {
        return name
            .replace(Regex("[^a-zA-Z0-9_ -]"), "")
            .replace(" ", "_")
            .take(50)
            .ifEmpty { "workflow_" + Integer.toHexString(name.hashCode()) }
    }

    companion object {
        /** Per group-folder lock so parallel runners never collide with each
         *  other. Static so two [WorkflowRunStore] instances rooted at the
         *  same `baseDir` agree. */
        private val folderLocks = ConcurrentHashMap<String, Any>()

        /**
         * Compute the per-worker state root for a worker instance id inside
         * [runDir]: `<runDir>/state/work/<instanceId>/`.
         */
        fun workerStateFolder(runDir: File, workerId: String): File =
            File(File(runDir, "state"), "work/${workerId}")

        /**
         * Delete every empty per-instance folder under `<runDir>/state/work/`,
         * then `work/` itself if nothing remains. Non-empty folders are kept.
         */
        fun cleanEmptyWorkFolders(runDir: File) {
            val work = File(File(runDir, "state"), "work")
            work.listFiles()
                ?.filter { it.isDirectory }
                ?.forEach { instanceDir ->
                    if (instanceDir.listFiles().isNullOrEmpty()) instanceDir.delete()
                }
            if (work.isDirectory) {
                if (work.listFiles().isNullOrEmpty()) work.delete()
            }
        }
    }
}
