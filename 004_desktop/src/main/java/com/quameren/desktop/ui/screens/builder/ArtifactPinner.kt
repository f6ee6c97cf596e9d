/*
 * Filters UI log entries by group tags, picks unique output folder names for worker instances, and
 * turns a worker port's output entries into pinned artifacts from a run manifest. Each internal
 * entry point delegates to a private implementation with the same parameters. Folder naming
 * compares normalized relative paths, so differently spelled paths that normalize alike count as
 * the same folder. Pinning reads the manifest's port schema to decide the artifact kind. Several
 * FILE entries sharing one existing parent directory collapse into a single FOLDER pin; otherwise
 * there is one pin per entry.
 */
package com.quameren.desktop.ui.screens.builder

import com.quameren.desktop.domain.logging.ItemMatcher
import com.quameren.desktop.domain.logging.UiLogEntry
import com.quameren.desktop.domain.models.builder.OutputArtifactEntry
import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.WorkflowRunManifest
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import java.io.File
import java.nio.file.Paths

/** Internal logic for filtering logs, resolving artifact folder names and pinning artifacts. */
internal object ArtifactPinner {
    internal fun filterByGroups(list: List<UiLogEntry>, groups: Set<String>): List<UiLogEntry> =
        filterByGroups2(list, groups)

    /**
     * Resolves a unique output folder name, appending a numeric suffix if needed.
     */
    internal fun resolveFolderName(
        preferred: String,
        fallback: String,
        instances: List<WorkerInstance>,
    ): String = resolveFolderName2(preferred, fallback, instances)

    /** Builds pinned artifacts from output entries, grouping by folder when applicable. */
    internal fun buildPinnedArtifacts(
        entries: List<OutputArtifactEntry>,
        pinGroup: String,
        manifest: WorkflowRunManifest,
        workerId: String,
        portId: String,
        portLabel: String,
        workerLabel: String,
    ): List<PinnedArtifact> =
        buildPinnedArtifacts2(entries, pinGroup, manifest, workerId, portId, portLabel, workerLabel)

    private fun filterByGroups2(list: List<UiLogEntry>, groups: Set<String>): List<UiLogEntry> {
        // An empty group set means no filtering, and the same list instance is returned.
        if (groups.isEmpty()) return list
        return list.filter { ItemMatcher.matchesGroups(it.tags, groups) }
    }

    private fun resolveFolderName2(
        preferred: String,
        fallback: String,
        instances: List<WorkerInstance>,
    ): String {
        // Names that are blank, absolute or escape upward normalize to null and are dropped, so
        // they never block a candidate.
        val existing = instances
            .mapNotNull { normalizeRelativePath(it.config.outputFolderName) }
            .toSet()
        // Only the preferred name is validated; the fallback is used as given, e.g. a preferred
        // value of "  " falls back.
        val base = if (normalizeRelativePath(preferred) != null) preferred else fallback
        // The raw base string is returned, not its normalized form, even though the comparison
        // uses the normalized form.
        if (normalizeRelativePath(base) !in existing) return base
        // Suffixes start at 2: if "out" and "out_2" are taken, "out_3" is returned.
        var index = 2
        while (true) {
            val candidate = "${base}_$index"
            if (normalizeRelativePath(candidate) !in existing) return candidate
            index += 1
        }
    }

    private fun buildPinnedArtifacts2(
        entries: List<OutputArtifactEntry>,
        pinGroup: String,
        manifest: WorkflowRunManifest,
        workerId: String,
        portId: String,
        portLabel: String,
        workerLabel: String,
    ): List<PinnedArtifact> {
        // With no snapshot for this worker, the port lookup yields null and the kind comes from
        // the first entry.
        val snapshot = manifest.portSchemaSnapshots
            .firstOrNull { it.workerId == workerId }
        val outputPort = snapshot?.outputPorts?.firstOrNull { it.id == portId }
        // The port's declared kind takes precedence; with no port and no entries the kind is null
        // and no folder is built.
        val kind = outputPort?.kind ?: entries.firstOrNull()?.kind
        // The folder form needs more than one FILE entry whose parents resolve to one directory
        // that exists on disk now.
        val folderArtifact = if (entries.size > 1 && kind == ArtifactKind.FILE) {
            findSingleParentDirectory(entries.map { File(it.path) })?.takeIf { it.isDirectory }
        } else {
            null
        }

        // A folder pin carries a fixed group marker as its manifest id and a label without a file
        // name.
        return if (folderArtifact != null) {
            listOf(
                PinnedArtifact(
                    workflowId = pinGroup,
                    sourceWorkflowId = manifest.workflowId,
                    sourceWorkflowName = manifest.workflowName,
                    runId = manifest.runId,
                    workerId = workerId,
                    outputPortId = portId,
                    artifactManifestId = "__output_port_group__",
                    path = folderArtifact.absolutePath,
                    runRelativePath = folderArtifact.relativePathWithin(manifest.runPath),
                    kind = ArtifactKind.FOLDER,
                    format = null,
                    label = "$workerLabel $portLabel",
                ),
            )
        } else {
            // Each pin keeps its entry's own id, path, kind and format; the label adds the file
            // name, e.g. "Worker Out: a.txt".
            entries.map { entry ->
                PinnedArtifact(
                    workflowId = pinGroup,
                    sourceWorkflowId = manifest.workflowId,
                    sourceWorkflowName = manifest.workflowName,
                    runId = manifest.runId,
                    workerId = workerId,
                    outputPortId = portId,
                    artifactManifestId = entry.id,
                    path = entry.path,
                    runRelativePath = entry.runRelativePath,
                    kind = entry.kind,
                    format = entry.format,
                    label = "$workerLabel $portLabel: ${File(entry.path).name}",
                )
            }
        }
    }

    /**
     * Rejects blank input, absolute paths and paths rooted with a slash or backslash before
     * parsing.
     */
    private fun normalizeRelativePath(value: String): String? {
        val trimmed = value.trim().takeIf { it.isNotEmpty() && !File(it).isAbsolute && !it.startsWith("/") && !it.startsWith("\\") } ?: return null
        // Any parse failure becomes null via runCatching; the inner returns exit the whole
        // function with null.
        return runCatching {
            val path = Paths.get(trimmed).normalize()
            if (path.isAbsolute || path.toString().isBlank() || path.toString() == ".") return null
            // Checked after normalize, so "a/../b" passes as "b" while "../x" and "a/../../b" are
            // rejected.
            if (path.any { it.toString() == ".." }) return null
            path.toString().replace('\\', '/')
        }.getOrNull()
    }

    /**
     * Relative paths resolve against the working directory; the result is null unless exactly one
     * distinct parent remains.
     */
    private fun findSingleParentDirectory(files: List<File>): File? {
        return files
            .mapNotNull { it.absoluteFile.parentFile }
            .distinctBy { it.absolutePath }
            .singleOrNull()
    }

    /**
     * Canonical paths resolve symlinks and ".." before the prefix test; the absolute path is
     * returned outside the base or on failure.
     */
    private fun File.relativePathWithin(base: String): String {
        return runCatching {
            val basePath = File(base).canonicalFile.toPath()
            val filePath = this.canonicalFile.toPath()
            if (filePath.startsWith(basePath)) {
                basePath.relativize(filePath).toString().replace(File.separatorChar, '/')
            } else {
                absolutePath
            }
        }.getOrElse { absolutePath }
    }
}
