/*
 * Gathers the paths, pinned artifacts and contract references that a workflow's input bindings and
 * route controls point at, and builds a snapshot of one prepared path. prepare resolves the path
 * against an optional project root and records it. It then hashes what exists: fingerprintInput
 * sends files to sha256File and folders to fingerprintDirectory, and rethrows any failure as an
 * IllegalStateException that names the recorded path. A folder's hash covers sorted relative
 * paths, entry types, sizes, file bytes and link targets, so it does not depend on the order of
 * the walk.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.PredicateOperand
import com.quameren.desktop.domain.models.builder.RouteDecisionSource
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.workerplugin.sdk.domain.InputBinding
import com.quameren.workerplugin.sdk.domain.PinnedArtifactRef
import kotlinx.serialization.json.Json
import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.LinkOption
import java.security.MessageDigest

/**
 * Writes default values, accepts unknown keys when decoding and produces compact output; getJson
 * exposes this one shared instance.
 */
private val json = Json {
    encodeDefaults = true
    ignoreUnknownKeys = true
    prettyPrint = false
}

/**
 * A Mixed binding adds its files before its folders, and other binding kinds add nothing;
 * duplicates across bindings are kept.
 */
fun userInputPaths(workflow: Workflow): List<String> =
    workflow.inputBindings.flatMap { selection ->
        when (val binding = selection.binding) {
            is InputBinding.UserFiles -> binding.paths
            is InputBinding.UserFolders -> binding.paths
            is InputBinding.Mixed -> binding.userFiles + binding.userFolders
            else -> emptyList()
        }
    }

fun pinnedArtifacts(workflow: Workflow): List<PinnedArtifactRef> =
    workflow.inputBindings.flatMap { selection ->
        when (val binding = selection.binding) {
            is InputBinding.PinnedArtifacts -> binding.refs
            is InputBinding.Mixed -> binding.pinnedArtifacts
            else -> emptyList()
        }
    }

/**
 * Only routes whose decision source is a ProjectPath add a path; every other source is dropped by
 * mapNotNull.
 */
fun routeProjectPaths(workflow: Workflow): List<String> =
    workflow.controls
        .filterIsInstance<WorkflowControl.Route>()
        .mapNotNull { route -> (route.decisionSource as? RouteDecisionSource.ProjectPath)?.projectRelativePath }

fun routePinnedArtifacts(workflow: Workflow): List<PinnedArtifactRef> =
    workflow.controls
        .filterIsInstance<WorkflowControl.Route>()
        .mapNotNull { route -> (route.decisionSource as? RouteDecisionSource.PinnedArtifact)?.ref }

/**
 * Takes ContractField operands from every clause of every path predicate in every Route, and paths
 * without a predicate add none; distinct then the three-key sort give a stable order whatever the
 * route order.
 */
fun contractRefs(workflow: Workflow): List<ContractRefSnapshot> =
    workflow.controls
        .filterIsInstance<WorkflowControl.Route>()
        .flatMap { route ->
            route.paths.flatMap { path ->
                path.predicate?.clauses.orEmpty()
            }
        }
        .mapNotNull { clause -> clause.operand as? PredicateOperand.ContractField }
        .map { operand ->
            ContractRefSnapshot(
                contractId = operand.contractId,
                contractVersion = operand.contractVersion,
                schemaHash = operand.schemaHash,
            )
        }
        .distinct()
        .sortedWith(compareBy({ it.contractId }, { it.contractVersion }, { it.schemaHash }))

fun getJson(): Json = json

fun prepare(path: String, projectRoot: File?): PreparedPathState {
    val rawFile = File(path)
    // An absolute path is used as is; a relative one is resolved against the project root when one
    // is given, otherwise against the working directory.
    val resolvedFile = when {
        rawFile.isAbsolute -> rawFile
        projectRoot != null -> projectRoot.resolve(path)
        else -> rawFile
    }
    // With a root, both sides are canonicalised, so root /p and path "a/../b/c.txt" record
    // "b/c.txt", and a target outside the root records something like "../x"; if canonicalising or
    // relativize throws, the original string is kept.
    val recordedPath = if (projectRoot != null) {
        runCatching {
            projectRoot.canonicalFile.toPath()
                .relativize(resolvedFile.canonicalFile.toPath())
                .toString()
                .replace('\\', '/')
        }.getOrDefault(path)
    } else {
        path
    }
    // Missing paths are not hashed, so contentSha256 and entryCount stay null for them.
    val fingerprintSource = resolvedFile.takeIf(File::exists)
    val fingerprintResult = if (fingerprintSource != null) fingerprintInput(fingerprintSource, recordedPath) else null
    return PreparedPathState(
        path = recordedPath,
        exists = resolvedFile.exists(),
        directory = resolvedFile.isDirectory,
        sizeBytes = resolvedFile.takeIf(File::isFile)?.length(),
        modifiedAt = resolvedFile.lastModified().takeIf { it > 0L },
        contentSha256 = fingerprintResult?.sha256,
        entryCount = fingerprintResult?.entryCount,
    )
}

private fun fingerprintInput(file: File, path: String): ResourceReadResult {
    // If the exception message is blank, the error text falls back to the exception's simple class
    // name.
    return runCatching {
        when {
            file.isFile -> ResourceReadResult(sha256File(file))
            file.isDirectory -> fingerprintDirectory(file)
            else -> ResourceReadResult(sha256Hex("unsupported:${file.canonicalFile.absolutePath}"))
        }
    }.getOrElse { error ->
        throw IllegalStateException(
            "Could not fingerprint prepared input '${path}': ${error.message?.takeIf { it.isNotBlank() } ?: error::class.simpleName.orEmpty()}",
            error,
        )
    }
}

private fun sha256File(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { stream ->
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = stream.read(buffer)
            if (read < 0) {
                break
            }
            digest.update(buffer, 0, read)
        }
    }
    // Each digest byte becomes two lowercase hex digits, which gives a 64-character string.
    return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
}

private fun fingerprintDirectory(directory: File): ResourceReadResult {
    val digest = MessageDigest.getInstance("SHA-256")
    val rootPath = directory.canonicalFile.toPath()
    // The walk includes the root itself, whose relative path is empty and sorts first; sorting on
    // slash-separated paths keeps the order the same across platforms, and use closes the stream.
    val paths = Files.walk(rootPath).use { stream ->
        stream.iterator().asSequence().toList().sortedBy { path ->
            rootPath.relativize(path).toString().replace(File.separatorChar, '/')
        }
    }
    for (currentPath in paths) {
        val relativePath = rootPath.relativize(currentPath).toString().replace(File.separatorChar, '/')
        val entryType = when {
            // The symbolic-link check comes first, so a link to a folder is recorded as a link and
            // its target is not read.
            Files.isSymbolicLink(currentPath) -> "link"
            Files.isDirectory(currentPath, LinkOption.NOFOLLOW_LINKS) -> "directory"
            Files.isRegularFile(currentPath, LinkOption.NOFOLLOW_LINKS) -> "file"
            else -> "other"
        }
        // Each entry starts with a header such as "file:sub/a.txt:12\n", while non-files put 0 as
        // size; the root gives "directory::0\n".
        digest.update("$entryType:$relativePath:${if (entryType == "file") Files.size(currentPath) else 0L}\n".toByteArray(StandardCharsets.UTF_8))
        if (entryType == "file") {
            Files.newInputStream(currentPath).use { stream ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = stream.read(buffer)
                    if (read < 0) {
                        break
                    }
                    digest.update(buffer, 0, read)
                }
            }
        } else if (entryType == "link") {
            val target = Files.readSymbolicLink(currentPath).toString()
            digest.update(target.toByteArray(StandardCharsets.UTF_8))
        }
        // The trailing newline ends each entry, so file bytes and the next header stay apart.
        digest.update('\n'.code.toByte())
    }
    return ResourceReadResult(
        sha256 = digest.digest().joinToString("") { byte -> "%02x".format(byte) },
        entryCount = paths.size.toLong(),
    )
}

/** The content hash of one prepared input and, for a folder, how many entries it holds. */
private data class ResourceReadResult(
    val sha256: String,
    val entryCount: Long? = null,
)
