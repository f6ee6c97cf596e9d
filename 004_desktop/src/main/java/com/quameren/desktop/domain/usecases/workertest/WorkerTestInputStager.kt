/*
 * Copies test inputs into a staging area. stage walks each port's binding, resolves every path,
 * picks a collision-free top-level name and copies through copyAndHash, while stageFolder recurses
 * into folder trees. Running file and byte totals live in stage's locals, and stageFolder reaches
 * them only through the onFile and onCopied callbacks, so caps are checked before each copy and
 * totals grow after it. Every refusal is a WorkerTestStagingException with a code and port id.
 * Success returns staged paths per port with requested counts, per-file hashes and totals.
 */
package com.quameren.desktop.domain.usecases.workertest

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files
import java.security.MessageDigest

/**
 * Stages a test's selected input files and folders into a destination directory, one
 * subdirectory per port. File inputs are copied in directly; folder inputs are copied as
 * a tree, preserving their relative structure. Every staged file is hashed with SHA-256.
 *
 * Symbolic links are refused, both as input roots and inside folder subtrees, as are
 * special files. On any failure the destination is cleared.
 */
class WorkerTestInputStager(
    /** Maximum number of staged files. */
    private val maxFiles: Int = 500,
    /** Maximum total staged size in bytes. */
    private val maxBytes: Long = 209_715_200L,
    /** Maximum folder nesting depth. */
    private val maxDepth: Int = 12,
) {
    internal fun stage(inputs: Map<String, WorkerTestInputBinding>, destination: File): StagedWorkerTestInputs {
        var stagedFiles = 0
        var stagedBytes = 0L
        val staged = mutableMapOf<String, WorkerTestInputBinding>()
        val counts = mutableMapOf<String, Int>()
        val FileHashes = mutableMapOf<String, String>()
        try {
        for ((portId, binding) in inputs) {
            // Recorded before the empty check, so requestedCounts covers every port, even those
            // that get no staged entry.
            counts[portId] = binding.files.size + binding.folders.size
            if (binding.isEmpty) continue
            val portDir = File(destination, sanitizeName(portId)).apply { mkdirs() }
            val FileFiles = mutableListOf<String>()
            val folders = mutableListOf<String>()
            // Shared by the port's files and folders, so a file and a folder both named data
            // become data and data_2.
            val usedTopNames = mutableSetOf<String>()
            for (rawPath in binding.files) {
                val source = resolveInputFile(rawPath, portId)
                // Checked with this file already counted and before any bytes are written; the
                // total below then adds the copied target's length.
                checkDiskSpace(source, destination, stagedFiles + 1, stagedBytes + source.length(), portId)
                val name = uniqueName(usedTopNames, source.name)
                val target = File(portDir, name)
                val hash = copyAndHash(source, target)
                stagedFiles += 1
                stagedBytes += target.length()
                FileHashes[target.absolutePath] = hash
                FileFiles += target.absolutePath
            }
            for (rawPath in binding.folders) {
                val source = resolveInputFolder(rawPath, portId)
                val name = uniqueName(usedTopNames, source.name)
                val target = File(portDir, name)
                target.mkdirs()
                // Folder contents reach this method's running totals only through the callbacks,
                // so the caps apply across all ports and folders together.
                stageFolder(
                    source = source,
                    destination = target,
                    portId = portId,
                    depth = 0,
                    onFile = { file -> checkDiskSpace(file, destination, stagedFiles + 1, stagedBytes + file.length(), portId) },
                    onCopied = { file, hash ->
                        stagedFiles += 1
                        stagedBytes += file.length()
                        FileHashes[file.absolutePath] = hash
                    },
                )
                folders += target.absolutePath
            }
            // folders holds only staged folder roots; the files inside them appear only in
            // FileHashes.
            staged[portId] = WorkerTestInputBinding(files = FileFiles, folders = folders)
        }
        } catch (error: Throwable) {
            // On a staging error, remove the partial copies and leave the
            // destination directory empty.
            destination.deleteRecursively()
            destination.mkdirs()
            // The original Throwable is rethrown after cleanup, so Errors and I/O failures also
            // empty the destination.
            throw error
        }
        return StagedWorkerTestInputs(
            bindings = staged,
            requestedCounts = counts,
            hashesByStagedPath = FileHashes,
            totalFiles = stagedFiles,
            totalBytes = stagedBytes,
        )
    }

    private fun stageFolder(
        source: File,
        destination: File,
        portId: String,
        depth: Int,
        onFile: (File) -> Unit,
        onCopied: (File, String) -> Unit,
    ) {
        // The staged root is depth 0, so with maxDepth 12 the root plus twelve nested levels pass,
        // and listing a folder at depth 13 throws.
        if (depth > maxDepth) {
            throw WorkerTestStagingException(
                "Input folder for port '$portId' is nested deeper than $maxDepth levels.",
                code = "cap_exceeded", portId = portId,
            )
        }
        // A null listing counts as empty; sorting by name makes the copy order within a folder
        // repeatable.
        for (entry in (source.listFiles() ?: emptyArray()).sortedBy { it.name }) {
            // Checked before isDirectory and isFile, which follow links, so linked entries are
            // refused rather than copied.
            if (Files.isSymbolicLink(entry.toPath())) {
                throw WorkerTestStagingException(
                    "Input folder for port '$portId' contains a symbolic link: ${entry.absolutePath}",
                    code = "invalid_inputs", portId = portId,
                )
            }
            when {
                entry.isDirectory -> {
                    val child = File(destination, entry.name).apply { mkdirs() }
                    stageFolder(entry, child, portId, depth + 1, onFile, onCopied)
                }
                entry.isFile -> {
                    onFile(entry)
                    val child = File(destination, entry.name)
                    val hash = copyAndHash(entry, child)
                    onCopied(child, hash)
                }
                else -> throw WorkerTestStagingException(
                    "Input folder for port '$portId' contains a special file that cannot be staged: ${entry.absolutePath}",
                    code = "invalid_inputs", portId = portId,
                )
            }
        }
    }

    private fun checkDiskSpace(
        source: File,
        destination: File,
        stagedFiles: Int,
        stagedBytes: Long,
        portId: String,
    ) {
        enforceLimits(stagedFiles, stagedBytes, portId)
        val usable = destination.usableSpace
        // A usableSpace of 0, which File returns when the path names no partition, leaves only the
        // caps; the comparison covers this one file, not everything still to stage.
        if (usable > 0 && source.length() > usable) {
            throw WorkerTestStagingException(
                "Not enough free disk space to stage inputs for port '$portId'.",
                code = "staging_failed", portId = portId,
            )
        }
    }

    /**
     * Reads the source once in 64 KiB chunks, feeding each chunk to both the digest and the
     * output.
     */
    private fun copyAndHash(source: File, destination: File): String {
        destination.parentFile?.mkdirs()
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(source).use { input ->
            FileOutputStream(destination).use { output ->
                val buffer = ByteArray(65536)
                while (true) {
                    val read = input.read(buffer)
                    if (read <= 0) break
                    digest.update(buffer, 0, read)
                    output.write(buffer, 0, read)
                }
            }
        }
        // Copying the modified time is best effort; a failure here does not fail staging.
        runCatching {
            Files.setLastModifiedTime(destination.toPath(), Files.getLastModifiedTime(source.toPath()))
        }
        return buildString {
            // The 32 digest bytes become 64 lowercase hex characters; %02x prints a negative Byte
            // as two digits, so -1 becomes ff.
            for (byte in digest.digest()) append("%02x".format(byte))
        }
    }

    private fun enforceLimits(stagedFiles: Int, stagedBytes: Long, portId: String) {
        // Both caps allow equality: 500 files pass and the 501st throws.
        if (stagedFiles > maxFiles) {
            throw WorkerTestStagingException(
                "Test inputs exceed the limit of $maxFiles files (port '$portId').",
                code = "cap_exceeded", portId = portId,
            )
        }
        if (stagedBytes > maxBytes) {
            throw WorkerTestStagingException(
                "Test inputs exceed the limit of ${maxBytes / (1024 * 1024)} MB (port '$portId').",
                code = "cap_exceeded", portId = portId,
            )
        }
    }

    /**
     * Resolves the regular file an input path points at. The path must canonicalize,
     * must not be a symbolic link, must exist and must be a regular file.
     */
    private fun resolveInputFile(path: String, portId: String): File {
        // An IOException from canonicalFile becomes null here and then an invalid_inputs error.
        val file = runCatching { File(path).canonicalFile }.getOrNull()
            ?: throw WorkerTestStagingException(
                "Input path for port '$portId' could not be resolved: $path",
                code = "invalid_inputs", portId = portId,
            )
        // Tested on the raw path because canonicalFile has already resolved any link and would
        // never show one.
        if (Files.isSymbolicLink(File(path).toPath())) {
            throw WorkerTestStagingException(
                "Input path for port '$portId' is a symbolic link and cannot be staged: $path",
                code = "invalid_inputs", portId = portId,
            )
        }
        if (!file.exists()) {
            throw WorkerTestStagingException(
                "Input file for port '$portId' does not exist: $path",
                code = "invalid_inputs", portId = portId,
            )
        }
        if (!file.isFile) {
            throw WorkerTestStagingException(
                "Input path for port '$portId' is not a regular file: $path",
                code = "invalid_inputs", portId = portId,
            )
        }
        return file
    }

    private fun resolveInputFolder(path: String, portId: String): File {
        val folder = runCatching { File(path).canonicalFile }.getOrNull()
            ?: throw WorkerTestStagingException(
                "Input folder for port '$portId' could not be resolved: $path",
                code = "invalid_inputs", portId = portId,
            )
        if (Files.isSymbolicLink(File(path).toPath())) {
            throw WorkerTestStagingException(
                "Input folder for port '$portId' is a symbolic link and cannot be staged: $path",
                code = "invalid_inputs", portId = portId,
            )
        }
        // A missing path and a regular file both fail here and are reported as not existing.
        if (!folder.isDirectory) {
            throw WorkerTestStagingException(
                "Input folder for port '$portId' does not exist: $path",
                code = "invalid_inputs", portId = portId,
            )
        }
        return folder
    }

    /**
     * Keeps staged names unique across the files and folders of one port, adding a
     * numeric suffix before the extension when a name is already taken.
     */
    private fun uniqueName(used: MutableSet<String>, raw: String): String {
        // Three inputs named report.csv stage as report.csv, report_2.csv and report_3.csv; a
        // dotless name such as data becomes data_2.
        val base = sanitizeName(raw).ifBlank { "input" }
        if (used.add(base)) return base
        var suffix = 2
        while (true) {
            val stem = base.substringBeforeLast('.', base)
            val ext = base.substringAfterLast('.', "")
            val candidate = if (ext.isEmpty()) "${stem}_$suffix" else "${stem}_$suffix.$ext"
            if (used.add(candidate)) return candidate
            suffix++
        }
    }

    /**
     * Characters outside letters, digits, dot, underscore and hyphen become underscores, then the
     * result is cut to 120 characters, so 'my file.txt' gives 'my_file.txt'.
     */
    private fun sanitizeName(name: String): String =
        name.replace(Regex("[^a-zA-Z0-9._-]"), "_").take(120)

    companion object
}
