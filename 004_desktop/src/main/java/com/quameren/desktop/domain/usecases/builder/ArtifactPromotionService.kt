/*
 * Copies the generated artifacts of a workflow run's output port into the open project and keeps a
 * provenance record for each copy. promote checks that every source stays inside its run folder
 * and that the destination lies inside the project and outside protected paths. It copies into a
 * hidden sibling temporary, hashes that, then under the shared lock writes a pending record, moves
 * the temporary into place and renames the record to its committed name. recoverPendingRecords
 * runs before each promote and again inside the lock, settling records left half-done by an
 * earlier promotion.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.OutputArtifactEntry
import com.quameren.desktop.domain.models.builder.WorkflowRunManifest
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Records are compared as decoded objects during recovery, so these formatting options never
 * affect matching.
 */
class ArtifactPromotionService(
    private val json: Json = Json {
        prettyPrint = true
        encodeDefaults = true
    },
) {
    companion object {
        /**
         * Matches a whole path segment such as "run_12"; "run_" or "run_1a" do not match.
         */
        private val RUN_FOLDER_PATTERN = Regex("^run_\\d+$")
        /**
         * Held in the companion, so every instance in the process shares it; it serializes
         * recovery, the existence recheck, the move and the record commit.
         */
        private val LOCK = Any()
    }

    fun promote(
        projectFolder: File,
        run: WorkflowRunManifest,
        workerId: String,
        outputPort: String,
        destinationPath: String,
        /** When present, copy only this generated file; otherwise copy the entire port. */
        artifactId: String? = null,
    ): ArtifactPromotionResult {
        val project = projectFolder.canonicalFile
        require(project.isDirectory) { "Project folder does not exist: ${projectFolder.absolutePath}" }
        // An interrupted earlier promotion is settled before this call's own checks run.
        synchronized(LOCK) { recoverPendingRecords(project) }
        val runFolder = File(run.runPath).canonicalFile
        require(runFolder.isDirectory) { "Run folder does not exist: ${run.runPath}" }

        // Only the first manifest with this workerId is searched.
        val port = run.outputManifests.firstOrNull { it.workerId == workerId }?.outputsByPort
            ?.get(outputPort)
            ?: throw IllegalArgumentException(
                "Run ${run.runId} has no output '$outputPort' for worker '$workerId'.",
            )
        // With an artifactId the selection is that single entry, and an unknown id throws; without
        // one, every artifact of the port is taken.
        val selectedArtifacts = artifactId?.let { id ->
            port.artifacts.firstOrNull { it.id == id }
                ?: throw IllegalArgumentException(
                    "Output '$outputPort' has no artifact '$id'.",
                )
        }?.let { listOf(it) } ?: port.artifacts
        require(selectedArtifacts.isNotEmpty()) { "Output '$outputPort' has no artifacts to save." }
        // Every source is resolved before anything is written, so a bad artifact fails with the
        // project untouched.
        val resolvedArtifacts = selectedArtifacts.map { entry -> entry to resolveArtifactSource(entry, runFolder) }

        val destination = resolveDestination(project, destinationPath)
        // Checked again inside the lock, since another promotion may create the same path in
        // between.
        require(!destination.exists()) { "A file or folder already exists at '$destinationPath'." }
        validateDestination(project, destination)

        // Several artifacts become a folder holding each under its own source name; a single
        // artifact, even a directory, becomes the destination itself. Example: a.txt and b.txt
        // saved to "out" give out/a.txt and out/b.txt.
        val isFolder = resolvedArtifacts.size > 1
        if (isFolder) {
            // Two sources named "data.json" from different folders would land on the same child of
            // the folder; the names are sorted for the message.
            val duplicates = resolvedArtifacts
                .groupBy { (_, source) -> source.name }
                .filterValues { it.size > 1 }
                .keys
            require(duplicates.isEmpty()) {
                "The selected output contains duplicate top-level names: " +
                    "${duplicates.sorted().joinToString()}."
            }
        }

        // Placed beside the destination so the final move stays within one directory and never
        // exposes a partial copy under the real name.
        val temporary = File(
            destination.parentFile,
            ".${destination.name}.ipek-promoting-${UUID.randomUUID()}",
        )
        require(!temporary.exists()) { "Temporary promotion path already exists." }
        // Once the destination is in place, the pending record must survive a failure, because
        // recovery needs it to commit the provenance later.
        var committed = false
        var pendingRecord: File? = null
        try {
            if (isFolder) {
                require(temporary.mkdirs()) { "Could not create the temporary promotion folder." }
                resolvedArtifacts.forEach { (_, source) ->
                    copyArtifactTree(source, File(temporary, source.name), runFolder)
                }
            } else {
                copyArtifactTree(resolvedArtifacts.single().second, temporary, runFolder)
            }
            val promotedAtMillis = System.currentTimeMillis()
            // The hash is taken from the temporary copy; recovery later recomputes it from the
            // destination and compares.
            val record = ArtifactPromotionRecord(
                id = UUID.randomUUID().toString(),
                workflowId = run.workflowId,
                workflowName = run.workflowName,
                runId = run.runId,
                workerId = workerId,
                outputPortId = outputPort,
                artifactIds = resolvedArtifacts.map { (entry) -> entry.id },
                sourceRunRelativePaths = resolvedArtifacts.map { (entry) -> entry.runRelativePath },
                destinationRelativePath = project.toPath().relativize(destination.toPath())
                    .toString().replace(File.separatorChar, '/'),
                destinationKind = if (temporary.isDirectory) "folder" else "file",
                contentSha256 = computeSha256(temporary),
                promotedAt = promotedAtMillis,
            )
            // The pending record is written before the move: a stop before the move leaves no
            // destination and recovery drops the record, while a stop after it leaves a matching
            // destination and recovery commits it.
            synchronized(LOCK) {
                recoverPendingRecords(project)
                require(!destination.exists()) { "A file or folder already exists at '$destinationPath'." }
                pendingRecord = writePendingRecord(project, record)
                destination.parentFile?.mkdirs()
                moveFile(temporary, destination)
                committed = true
                try {
                    // A commit failure keeps the saved content and the pending record, and reports
                    // that the copy must not be retried.
                    commitPendingRecord(project, record, pendingRecord!!)
                } catch (throwable: Throwable) {
                    throw IllegalStateException(
                        "Artifact was saved to '${record.destinationRelativePath}', but its provenance record " +
                            "is pending recovery. Do not retry the copy; list saved artifact records after " +
                            "resolving the storage error.",
                        throwable,
                    )
                }
            }
            return ArtifactPromotionResult(record, destination)
        } catch (throwable: Throwable) {
            // Deleting the temporary does nothing once it has been moved; the pending record is
            // removed only if the move never happened.
            temporary.deleteRecursively()
            if (!committed) pendingRecord?.delete()
            throw throwable
        }
    }

    // Only the entry path itself is checked for being a link; links in parent folders are resolved
    // by canonicalFile and rejected only if they lead outside the run folder. Path.startsWith
    // compares whole segments, so "/runs/run_10" is not inside "/runs/run_1".
    private fun resolveArtifactSource(entry: OutputArtifactEntry, runFolder: File): File {
        val candidate = File(entry.path).absoluteFile
        require(!Files.isSymbolicLink(candidate.toPath())) {
            "Artifact '${entry.id}' is a symbolic link; linked artifacts cannot be saved to project files."
        }
        val canonical = candidate.canonicalFile
        require(canonical.toPath().startsWith(runFolder.toPath())) {
            "Artifact '${entry.id}' resolves outside its run folder."
        }
        require(canonical.exists()) { "Artifact '${entry.id}' no longer exists at ${entry.path}." }
        return canonical
    }

    // Absolute paths are accepted when they fall inside the project; relative ones resolve against
    // it. "../x" or the project folder itself is refused.
    private fun resolveDestination(projectFolder: File, destinationPath: String): File {
        require(destinationPath.isNotBlank()) { "Destination path must not be blank." }
        val requested = File(destinationPath)
        val destination = (if (requested.isAbsolute) requested else File(projectFolder, destinationPath)).canonicalFile
        require(destination != projectFolder && destination.toPath().startsWith(projectFolder.toPath())) {
            "Destination must be a path inside the open project."
        }
        return destination
    }

    // Every segment of the path relative to the project is checked, so "docs/.ipek/x" and
    // "a/run_3/b" are both refused; the database rule looks only at the final name, in any folder.
    private fun validateDestination(projectFolder: File, destination: File) {
        val relative = projectFolder.toPath().relativize(destination.toPath()).map { it.toString() }
        require(".ipek" !in relative) {
            "Saving into Ipek's internal .ipek folder is refused."
        }
        require(relative.none { RUN_FOLDER_PATTERN.matches(it) }) {
            "Saving into run_N folders is refused because run outputs are immutable history."
        }
        require(destination.name != "project.db" && !destination.name.startsWith("project.db-")) {
            "The project database cannot be replaced."
        }
    }

    // Recurses through the tree, checking every entry for links and run-folder containment, not
    // only the top artifact. Pipes or devices are refused.
    private fun copyArtifactTree(source: File, destination: File, runFolder: File) {
        require(!Files.isSymbolicLink(source.toPath())) {
            "Artifact content contains the symbolic link '${source.name}'; linked artifacts cannot be saved."
        }
        val canonical = source.canonicalFile
        require(canonical.toPath().startsWith(runFolder.toPath())) {
            "Artifact content '${source.name}' resolves outside its run folder."
        }
        require(canonical.isDirectory || canonical.isFile) {
            "Artifact content '${source.name}' is not a regular file or folder."
        }
        if (canonical.isDirectory) {
            // mkdirs returns false for an existing folder, so copying never merges into one.
            require(destination.mkdirs()) { "Could not create destination folder '${destination.name}'." }
            // Children are visited in name order; a folder that cannot be listed copies as empty.
            canonical.listFiles().orEmpty()
                .sortedWith(FileNameComparator())
                .forEach { child -> copyArtifactTree(child, File(destination, child.name), runFolder) }
        } else {
            destination.parentFile?.mkdirs()
            // Without REPLACE_EXISTING, an existing target makes the copy throw instead of
            // overwriting.
            Files.copy(canonical.toPath(), destination.toPath())
        }
    }

    private fun moveFile(source: File, target: File) {
        // Without REPLACE_EXISTING, this fails if anything appeared at the target.
        Files.move(source.toPath(), target.toPath())
    }

    private fun writePendingRecord(projectFolder: File, record: ArtifactPromotionRecord): File {
        val directory = promotionRecordsDirectory(projectFolder)
        require(directory.exists() || directory.mkdirs()) {
            "Could not create the artifact-promotion provenance folder."
        }
        // Recovery finds it by the ".pending" suffix; the ".tmp" name used while writing does not
        // match, so a half-written file is ignored.
        val pending = File(directory, ".${record.id}.pending")
        writeTextAtomically(pending, json.encodeToString(record))
        return pending
    }

    private fun commitPendingRecord(projectFolder: File, record: ArtifactPromotionRecord, pending: File) {
        val target = File(promotionRecordsDirectory(projectFolder), "${record.id}.json")
        // Renaming to "<id>.json" is what marks the record committed.
        Files.move(pending.toPath(), target.toPath())
    }

    // Outcomes per pending file: unreadable ones stay; with an equal committed record it is
    // deleted; with a differing or unreadable one it stays; a missing destination means the move
    // never happened, so it is deleted; a destination of the recorded kind and hash gets
    // committed; anything else stays.
    private fun recoverPendingRecords(projectFolder: File) {
        val directory = promotionRecordsDirectory(projectFolder)
        // A project that never promoted has no records folder, giving an empty list.
        val pendingFiles = directory.listFiles().orEmpty()
            .filter { it.isFile && it.name.endsWith(".pending") }
        pendingFiles.forEach { pending ->
            val record = runCatching {
                json.decodeFromString<ArtifactPromotionRecord>(pending.readText())
            }.getOrNull() ?: return@forEach
            val committed = File(directory, "${record.id}.json")
            if (committed.isFile) {
                val committedRecord = runCatching {
                    json.decodeFromString<ArtifactPromotionRecord>(committed.readText())
                }.getOrNull()
                if (committedRecord == record) pending.delete()
                return@forEach
            }
            val destination = runCatching { resolveDestination(projectFolder, record.destinationRelativePath) }.getOrNull()
                ?: return@forEach
            if (!destination.exists()) {
                pending.delete()
                return@forEach
            }
            val destinationHasExpectedKind =
                (record.destinationKind == "file" && destination.isFile) ||
                (record.destinationKind == "folder" && destination.isDirectory)
            val completedTransferMatches = destinationHasExpectedKind &&
                runCatching { computeSha256(destination) == record.contentSha256 }.getOrDefault(false)
            if (completedTransferMatches) {
                // Failures are swallowed so one stuck record does not block the promotion that
                // triggered recovery.
                runCatching { commitPendingRecord(projectFolder, record, pending) }
            }
        }
    }

    // The temporary sits in the target's folder; the atomic move is tried first, with a plain move
    // only when atomic moves are unsupported.
    private fun writeTextAtomically(target: File, text: String) {
        val temporary = File(target.parentFile, ".${target.name}.${UUID.randomUUID()}.tmp")
        try {
            temporary.writeText(text)
            try {
                FileMover.move(
                    temporary.toPath(),
                    target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                )
            } catch (exception: AtomicMoveNotSupportedException) {
                FileMover.move(temporary.toPath(), target.toPath())
            }
        } finally {
            // After a successful move the temporary is gone; this removes it only when the write
            // or move failed.
            temporary.delete()
        }
    }

    private fun promotionRecordsDirectory(projectFolder: File): File =
        File(File(projectFolder, ".ipek"), "artifact-promotions")

    // A file hashes its bytes alone. A folder hashes, for each regular file in relative-path
    // order, the UTF-8 path, a zero byte, then the content; empty folders add nothing. Example: a
    // folder holding a.txt with "hi" hashes "a.txt", 0x00, "hi".
    private fun computeSha256(target: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        if (target.isFile) {
            target.inputStream().use { input ->
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
        } else {
            val rootPath = target.canonicalFile.toPath()
            target.walkTopDown()
                .filter { it.isFile }
                .sortedWith(RelativePathComparator(rootPath))
                .forEach { file ->
                    val relativePath = rootPath.relativize(file.canonicalFile.toPath())
                        .toString().replace(File.separatorChar, '/')
                    digest.update(relativePath.toByteArray(Charsets.UTF_8))
                    // The separator keeps path "ab" with content "c" distinct from path "a" with
                    // content "bc".
                    digest.update(0)
                    file.inputStream().use { input ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            digest.update(buffer, 0, read)
                        }
                    }
                }
        }
        // Each byte becomes two lowercase hex digits, 64 characters in total.
        return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
    }
}
