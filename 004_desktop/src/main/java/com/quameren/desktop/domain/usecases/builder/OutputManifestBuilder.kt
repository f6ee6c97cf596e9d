/*
 * Checks what a worker wrote to disk against its schema's declared output ports and builds
 * manifests for it. buildOutputManifest goes through the ports in order. For each one,
 * scanPortArtifacts resolves the port path inside the worker folder and collects artifacts
 * according to the declared kind. checkPortOutput then adds issues for the required flag,
 * cardinality and kind. scanDebugArtifacts runs on its own: it walks the run's `debug/` folder
 * breadth-first within fixed budgets. Both scans skip symlinks and paths that canonicalize outside
 * their root, and both record each artifact's path relative to outputRoot.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.DebugArtifactEntry
import com.quameren.desktop.domain.models.builder.OutputArtifactEntry
import com.quameren.desktop.domain.models.builder.OutputPortArtifactManifest
import com.quameren.desktop.domain.models.builder.WorkerDebugArtifactManifest
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.WorkerOutputManifest
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchema
import com.quameren.workerplugin.sdk.domain.ArtifactCardinality
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import com.quameren.workerplugin.sdk.domain.WorkerOutputPort
import java.io.File

/**
 * Builds output manifests and debug artifact manifests for a worker's results.
 * Validates the actual result against the declared output ports.
 */
internal class OutputManifestBuilder(
    private val outputRoot: File,
) {
    companion object

    /**
     * Scan the worker's output folder against the declared output ports.
     * Returns the manifest and any validation issues.
     */
    fun buildOutputManifest(
        instance: WorkerInstance,
        schema: WorkerPluginSchema?,
        workerFolder: File,
    ): WorkerOutputValidationResult {
        // With a null schema there are no ports, so the result has an empty manifest and no
        // issues, even if the worker produced nothing.
        val outputPorts = schema?.effectiveOutputPorts().orEmpty()
        val issues = mutableListOf<WorkerOutputValidationIssue>()
        // The linked map keeps ports in declaration order. If two ports share an id, the later
        // manifest entry replaces the earlier one, but the issues of both ports are kept.
        val ports = linkedMapOf<String, OutputPortArtifactManifest>()

        for (port in outputPorts) {
            val artifactScan = scanPortArtifacts(instance.id, workerFolder, port)
            issues += artifactScan.issues
            // A port's scan issues come before its check issues. For example, a port path that
            // escapes the folder gives a KIND_MISMATCH from the scan. If the port is required, its
            // empty artifact list then also gives a MISSING_REQUIRED_OUTPUT.
            issues += checkPortOutput(
                instance = instance,
                port = port,
                artifacts = artifactScan.artifacts,
                unexpectedSubdirectories = artifactScan.unexpectedSubdirectories,
            )

            ports[port.id] = OutputPortArtifactManifest(
                workerId = instance.id,
                outputPortId = port.id,
                outputPortLabel = port.label,
                artifacts = artifactScan.artifacts,
            )
        }

        return WorkerOutputValidationResult(
            outputManifest = WorkerOutputManifest(
                workerId = instance.id,
                outputsByPort = ports,
            ),
            issues = issues,
        )
    }

    /**
     * Scan the `debug/` subfolder for debug artifacts.
     */
    fun scanDebugArtifacts(instanceId: String, runFolder: File): WorkerDebugArtifactManifest {
        val debugDir = File(runFolder, "debug")
        // A missing `debug/` folder, or a plain file with that name, gives a manifest with only
        // the worker id.
        if (!debugDir.isDirectory) return WorkerDebugArtifactManifest(workerId = instanceId)

        // Traversal budget. `maxFiles` caps how many files of interest we collect;
        // `maxEntries` keeps the walk bounded regardless, so a runaway debug tree
        // cannot stall the scan. Exceeding any of them marks the scan as truncated.
        val maxFiles = 200
        // The entry budget counts every dequeued entry except the root, including symlinks and
        // out-of-root entries that are then skipped.
        val maxEntries = 2_000
        var entriesVisited = 0

        // Reject symlinks and anything that canonicalizes outside `debug/` anywhere in
        // the tree, not just at the top.
        val canonicalDebug = runCatching { debugDir.canonicalFile }.getOrNull()
            ?: return WorkerDebugArtifactManifest(workerId = instanceId)
        // The absolute root goes into the queue and is compared by equality so that the root is
        // not counted against the entry budget.
        val debugRootAbsolute = debugDir.absoluteFile

        // Breadth-first walk bounded by file and entry counts; children are queued in
        // name order.
        val files = mutableListOf<File>()
        val queue = ArrayDeque<File>()
        queue.add(debugRootAbsolute)
        // The `<=` lets the walk collect one file past maxFiles. If 201 files are found, take(200)
        // keeps 200, and the size difference marks the manifest as truncated.
        while (queue.isNotEmpty() && files.size <= maxFiles && entriesVisited < maxEntries) {
            val current = queue.removeFirst()
            if (current != debugRootAbsolute) entriesVisited++
            // Reject symlinks outright: `isFile`/`isDirectory` follow them.
            if (java.nio.file.Files.isSymbolicLink(current.toPath())) continue
            // An entry whose canonical path cannot be computed is skipped silently.
            val canonical = runCatching { current.canonicalFile }.getOrNull() ?: continue
            // Never walk (or collect from) anything that resolves outside the canonical
            // `debug/` root.
            if (!canonical.toPath().startsWith(canonicalDebug.toPath())) continue
            when {
                current.isFile -> files += current.absoluteFile
                // A null from listFiles, such as on an I/O error, is treated as an empty folder.
                // Sorting siblings before queueing makes the breadth-first order repeatable.
                current.isDirectory -> current.listFiles().orEmpty()
                    .sortedWith(FileNameOrder)
                    .forEach(queue::addLast)
            }
        }
        // Deterministic order even when truncated.
        if (files.size > 1) files.sortWith(RelativePathOrder(canonicalDebug))

        val orderedFiles = files.take(maxFiles)
        // Ids use the index after sorting. For example, instance `my worker` gives
        // `my_worker_debug_0`, `my_worker_debug_1`, and so on.
        val artifacts = orderedFiles.mapIndexed { index, file ->
            DebugArtifactEntry(
                id = "${instanceId.sanitizeName()}_debug_$index",
                path = file.absolutePath,
                runRelativePath = file.relativeTo(outputRoot).invariantSeparatorsPath,
                sizeBytes = file.length(),
                modifiedAt = file.lastModified(),
            )
        }
        // Any of three conditions marks the result as truncated: a file was collected beyond the
        // cap, entries were still queued when the loop stopped, or the entry budget was used up.
        return WorkerDebugArtifactManifest(
            workerId = instanceId,
            artifacts = artifacts,
            truncated = files.size > artifacts.size ||
                queue.isNotEmpty() ||
                entriesVisited >= maxEntries,
        )
    }

    /**
     * Produces the artifacts for one port plus any issues found while scanning. A missing port
     * path yields an empty scan, so checkPortOutput decides whether that is an error.
     */
    private fun scanPortArtifacts(
        instanceId: String,
        workerFolder: File,
        port: WorkerOutputPort,
    ): PortArtifactScan {
        // A null here covers three cases: the port path is itself a symlink, it escapes the
        // folder, or it could not be canonicalized. All three are reported with the same escape
        // message.
        val portFile = resolveWithinFolder(workerFolder, port.path)
            ?: return PortArtifactScan(
                issues = listOf(
                    WorkerOutputValidationIssue(
                        code = OutputValidationIssue.KIND_MISMATCH,
                        workerId = instanceId,
                        outputPortId = port.id,
                        message = "Output port '${port.label}' path '${port.path}' escapes the worker output folder.",
                    ),
                ),
            )
        // Nothing at the path means no artifacts and no issues from the scan.
        if (!portFile.exists()) return PortArtifactScan()
        val issues = mutableListOf<WorkerOutputValidationIssue>()
        var unexpectedSubdirectories: List<String> = emptyList()
        // Validate what the port actually produced against what it declared.
        val files: List<File> = when (port.kind) {
            // A FOLDER port publishes the folder itself as one artifact, never its contents.
            ArtifactKind.FOLDER -> {
                // A FOLDER port is a self-contained on-disk result, so reject it if its
                // tree contains any symlink whose target leaves the folder.
                val escapeLinks = if (portFile.isDirectory) collectEscapingLinks(portFile) else emptyList()
                when {
                    !portFile.isDirectory -> {
                        // Something exists at the declared path but it is not a folder.
                        issues += WorkerOutputValidationIssue(
                            code = OutputValidationIssue.KIND_MISMATCH,
                            workerId = instanceId,
                            outputPortId = port.id,
                            message = "Output port '${port.label}' expected a folder but produced a file at '${portFile.name}'.",
                        )
                        emptyList()
                    }
                    escapeLinks.isNotEmpty() -> {
                        issues += WorkerOutputValidationIssue(
                            code = OutputValidationIssue.KIND_MISMATCH,
                            workerId = instanceId,
                            outputPortId = port.id,
                            message = "Output port '${port.label}' contains symbolic links pointing outside the folder, " +
                                "so it is not a self-contained result: ${escapeLinks.joinToString { "'$it'" }}. " +
                                "Write the files themselves instead.",
                        )
                        emptyList()
                    }
                    else -> listOf(portFile)
                }
            }
            // For a FILE port, a regular file is published as is. A directory publishes its
            // matching direct children, with no recursion. Anything else publishes nothing.
            ArtifactKind.FILE -> when {
                portFile.isFile -> listOf(portFile)       // declared FILE, produced FILE
                portFile.isDirectory -> {
                    // Symlinks are reported, never published; NOFOLLOW_LINKS keeps them
                    // out of both the matched files and the subdirectory list.
                    val children = portFile.listFiles().orEmpty().toList()
                    // Only symlinks among direct children are checked. The first three names
                    // appear in the message, but the scan goes on.
                    val symlinks = children.filter { java.nio.file.Files.isSymbolicLink(it.toPath()) }
                    if (symlinks.isNotEmpty()) {
                        // Surface symlinks as a kind mismatch.
                        issues += WorkerOutputValidationIssue(
                            code = OutputValidationIssue.KIND_MISMATCH,
                            workerId = instanceId,
                            outputPortId = port.id,
                            message = "Output port '${port.label}' contains symbolic links, which are not " +
                                "published as run artifacts: ${symlinks.take(3).joinToString { "'${it.name}'" }}.",
                        )
                    }
                    // A child is kept only if it is a real regular file, not reached through a
                    // link, whose format ArtifactFormatResolver accepts for the port's produced
                    // formats. Sorting by name fixes the index order used in the artifact ids.
                    val matched = children
                        .filter { java.nio.file.Files.isRegularFile(it.toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS) }
                        .filter { with(ArtifactFormatResolver) { it.acceptsFile(port.producedFormats) } }
                        .sortedWith(FileNameOrder)
                    // Subdirectory names are gathered only when no file matched. They feed the
                    // hint in the missing-required-output message.
                    if (matched.isEmpty()) {
                        val unexpected = children
                            .filter { java.nio.file.Files.isDirectory(it.toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS) }
                            .map { it.name }.sorted()
                        unexpectedSubdirectories = unexpected
                    }
                    matched
                }
                else -> emptyList()
            }
        }
        // For example, instance `w 1` and port `out` give ids `w_1_out_0`, `w_1_out_1`. Size and
        // format are filled only for files, so a FOLDER artifact has null for both.
        val artifacts = files.mapIndexed { index, file ->
            OutputArtifactEntry(
                id = artifactName(instanceId, port.id, index),
                path = file.absolutePath,
                runRelativePath = file.relativeTo(outputRoot).invariantSeparatorsPath,
                // The kind the port declares.
                kind = port.kind,
                // Format is detected only for files.
                format = if (file.isFile) with(ArtifactFormatResolver) { file.findFormatForFile(port.producedFormats) } else null,
                sizeBytes = if (file.isFile) file.length() else null,
                modifiedAt = if (file.exists()) file.lastModified() else null,
            )
        }
        return PortArtifactScan(
            artifacts = artifacts,
            issues = issues,
            unexpectedSubdirectories = unexpectedSubdirectories,
        )
    }

    /**
     * Check a port's artifacts against its required flag, cardinality and kind.
     */
    private fun checkPortOutput(
        instance: WorkerInstance,
        port: WorkerOutputPort,
        artifacts: List<OutputArtifactEntry>,
        unexpectedSubdirectories: List<String>,
    ): List<WorkerOutputValidationIssue> {
        val issues = mutableListOf<WorkerOutputValidationIssue>()

        // An empty list here can come from an absent path, a rejected path, or a directory with no
        // accepted files.
        if (port.required && artifacts.isEmpty()) {
            // One name gives "subdirectory 'x'", and two give "subdirectories 'x', 'y'".
            val unexpectedHint = if (unexpectedSubdirectories.isNotEmpty()) {
                " Found unexpected ${if (unexpectedSubdirectories.size == 1) "subdirectory" else "subdirectories"} " +
                    "${unexpectedSubdirectories.joinToString { "'$it'" }} — artifacts must be written " +
                    "directly to the declared port path."
            } else {
                ""
            }
            issues += WorkerOutputValidationIssue(
                code = OutputValidationIssue.MISSING_REQUIRED_OUTPUT,
                workerId = instance.id,
                outputPortId = port.id,
                message = "Worker '${instance.effectiveDisplayName}' did not produce required output '${port.label}'.$unexpectedHint",
            )
        }

        // Only a SINGLE port with more than one artifact is flagged here. Zero artifacts on a
        // SINGLE port are reported only through the required check.
        if (port.cardinality == ArtifactCardinality.SINGLE && artifacts.size > 1) {
            issues += WorkerOutputValidationIssue(
                code = OutputValidationIssue.CARDINALITY_MISMATCH,
                workerId = instance.id,
                outputPortId = port.id,
                message = "Worker '${instance.effectiveDisplayName}' output '${port.label}' expects one artifact but produced ${artifacts.size}.",
            )
        }

        // Artifacts take the port's declared kind, so this is a self-check should a
        // producer ever emit a different kind.
        val conflictingKind = artifacts.firstOrNull { it.kind != port.kind }
        if (conflictingKind != null) {
            issues += WorkerOutputValidationIssue(
                code = OutputValidationIssue.KIND_MISMATCH,
                workerId = instance.id,
                outputPortId = port.id,
                message = "Worker '${instance.effectiveDisplayName}' output '${port.label}' produced " +
                    "${conflictingKind.kind.name.lowercase()} but declared ${port.kind.name.lowercase()}.",
            )
        }

        return issues
    }

    /** Paths (relative to [folder]) of up to three symlinks under it whose target resolves outside it. */
    private fun collectEscapingLinks(folder: File): List<String> {
        // If the folder cannot be canonicalized, it is treated as having no escaping links.
        val root = runCatching { folder.canonicalFile.toPath() }.getOrNull() ?: return emptyList()
        val escaping = mutableListOf<String>()
        // An exception from the walk is swallowed, and any links recorded before it are still
        // returned.
        runCatching {
            // walkFileTree is called without FOLLOW_LINKS, so it does not descend through linked
            // directories. Links are examined as entries, not traversed.
            java.nio.file.Files.walkFileTree(
                folder.toPath(),
                object : java.nio.file.SimpleFileVisitor<java.nio.file.Path>() {
                    override fun visitFile(
                        file: java.nio.file.Path,
                        attrs: java.nio.file.attribute.BasicFileAttributes,
                    ): java.nio.file.FileVisitResult {
                        if (java.nio.file.Files.isSymbolicLink(file)) {
                            val real = runCatching { file.toRealPath() }.getOrNull()
                            // A broken link, one whose real path cannot be resolved, counts as
                            // escaping. A link whose target stays under the canonical root is
                            // allowed.
                            if (real == null || !real.startsWith(root)) {
                                // Record the offending path so the author can see what to
                                // fix; cap the list to keep the message bounded.
                                escaping.add(
                                    runCatching { folder.toPath().relativize(file).toString() }
                                        .getOrElse { file.fileName.toString() },
                                )
                                // Stopping at the third hit bounds both the walk and the list
                                // shown in the issue message.
                                if (escaping.size >= 3) return java.nio.file.FileVisitResult.TERMINATE
                            }
                        }
                        return java.nio.file.FileVisitResult.CONTINUE
                    }

                    // An unreadable entry is skipped so the rest of the tree is still checked.
                    override fun visitFileFailed(
                        file: java.nio.file.Path,
                        exc: java.io.IOException,
                    ): java.nio.file.FileVisitResult = java.nio.file.FileVisitResult.CONTINUE

                    override fun preVisitDirectory(
                        dir: java.nio.file.Path,
                        attrs: java.nio.file.attribute.BasicFileAttributes,
                    ): java.nio.file.FileVisitResult {
                        // Symlinked directories are not followed, but record one that
                        // escapes.
                        if (java.nio.file.Files.isSymbolicLink(dir)) {
                            val real = runCatching { dir.toRealPath() }.getOrNull()
                            // Uses the same rule as files: an unresolvable or outside target is
                            // recorded, with the same cap of three.
                            if (real == null || !real.startsWith(root)) {
                                escaping.add(
                                    runCatching { folder.toPath().relativize(dir).toString() }
                                        .getOrElse { dir.fileName.toString() },
                                )
                                if (escaping.size >= 3) return java.nio.file.FileVisitResult.TERMINATE
                            }
                        }
                        return java.nio.file.FileVisitResult.CONTINUE
                    }
                },
            )
        }
        return escaping
    }

    /**
     * Resolve [path] inside [folder]. Returns null when the resolved path is itself a
     * symbolic link, canonicalizes outside the folder, or cannot be canonicalized.
     */
    private fun resolveWithinFolder(folder: File, path: String): File? {
        // A blank or whitespace-only path means the port is the worker folder itself.
        val cleaned = path.trim()
        val candidate = if (cleaned.isBlank()) folder else folder.resolve(cleaned)
        return runCatching {
            // Only the final path element is checked for being a link. Links in earlier parts of
            // the path are resolved by canonicalFile and then caught by the containment check
            // below.
            if (java.nio.file.Files.isSymbolicLink(candidate.toPath())) null else {
                val folderCanonical = folder.canonicalFile
                val candidateCanonical = candidate.canonicalFile
                // For example, folder `/w` with path `../x` canonicalizes to `/x`, which does not
                // start with `/w`, so the result is null.
                candidateCanonical.takeIf { it.toPath().startsWith(folderCanonical.toPath()) }
            }
        }.getOrNull()
    }

    private fun artifactName(instanceId: String, portId: String, index: Int): String =
        "${instanceId.sanitizeName()}_${portId.sanitizeName()}_$index"

    /**
     * Each character outside letters, digits, dot, underscore and hyphen becomes an underscore, so
     * `a b/c` gives `a_b_c`. Distinct names can therefore map to the same id.
     */
    private fun String.sanitizeName(): String = replace(Regex("[^a-zA-Z0-9._-]"), "_")

    /**
     * All fields default to empty, which is the scan result for a port path that does not exist.
     */
    private data class PortArtifactScan(
        val artifacts: List<OutputArtifactEntry> = emptyList(),
        val issues: List<WorkerOutputValidationIssue> = emptyList(),
        val unexpectedSubdirectories: List<String> = emptyList(),
    )
}

/** Deterministic traversal/publication order for any on-disk folder tree. */
private object FileNameOrder : Comparator<File> {
    /**
     * Compares plain names case-sensitively by character code, so `B.txt` sorts before `a.txt`.
     */
    override fun compare(a: File, b: File) = a.name.compareTo(b.name)
}

private class RelativePathOrder(private val root: File) : Comparator<File> {
    /**
     * Compares the relative path strings using the platform's separator, so a file's directory
     * prefix decides its place before its own name does.
     */
    override fun compare(a: File, b: File) =
        root.toPath().relativize(a.toPath()).toString()
            .compareTo(root.toPath().relativize(b.toPath()).toString())
}
