/*
 * Shared helpers for per-item runs. They shorten error text, turn item counts into an activity
 * snapshot, and copy a finished output tree elsewhere for reuse. The copy keeps regular files and
 * in-tree relative symbolic links and stops with an IOException on anything else.
 */
package com.quameren.desktop.domain.usecases.builder.itemization

import com.quameren.desktop.domain.models.builder.WorkerItemCounts
import com.quameren.workerplugin.sdk.domain.WorkerActivitySnapshot
import com.quameren.workerplugin.sdk.domain.WorkerActivityStatus
import java.io.File
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes

/**
 * Long messages are cut to 300 characters. With no message it falls back to the class's simple
 * name, and for anonymous classes to a fixed text.
 */
internal fun errorMessageOf(throwable: Throwable): String =
    throwable.message?.take(300) ?: throwable::class.simpleName ?: "unknown internal error"

internal fun buildActivitySnapshot(counts: WorkerItemCounts): WorkerActivitySnapshot {
    // ACTIVE until counts.isComplete, even while items have failed.
    val statusValue = if (counts.isComplete) WorkerActivityStatus.COMPLETED else WorkerActivityStatus.ACTIVE
    val parts = buildList {
        // With 7 succeeded or reused out of 10, 2 failed and 1 running, the message reads "7/10
        // done · 2 failed · 1 running".
        add("${counts.succeededOrReused}/${counts.total} done")
        if (counts.failed > 0) add("${counts.failed} failed")
        if (counts.running > 0) add("${counts.running} running")
    }
    val message = parts.joinToString(" · ")
    // Both timestamps share one instant.
    val now = System.currentTimeMillis()
    return WorkerActivitySnapshot(
        status = statusValue,
        lastActivityAt = now,
        updatedAt = now,
        message = message,
    )
}

// Copies a reusable output tree. Symbolic links whose relative target lands back inside the
// copied tree are recreated verbatim; a link that escapes the tree or has an absolute target
// is refused, since the copy would still point at the run it came from. Any other entry that
// is neither a directory nor a regular file is refused as well.
@Suppress("NestedBlockDepth")
internal fun copyReusableOutput(
    sourceRoot: File,
    destinationRoot: File,
) {
    // The source is made absolute and normalized so the startsWith check in resolveSymlinkTarget
    // compares like paths.
    val source = sourceRoot.toPath().toAbsolutePath().normalize()
    val destination = destinationRoot.toPath()
    fun resolveSymlinkTarget(path: java.nio.file.Path): java.nio.file.Path {
        val target = Files.readSymbolicLink(path)
        if (target.isAbsolute) {
            throw IOException(
                "Reusable output contains an absolute symbolic link ('${path.fileName}'), which cannot be " +
                    "carried into another run: the copy would still point at the run it came from.",
            )
        }
        // A link's target is relative to the directory holding the link.
        val containingDirectory = path.parent ?: source
        val resolved = containingDirectory.resolve(target).normalize()
        // startsWith compares whole path elements. A link at source/a/l with target "../../x"
        // resolves outside source and is refused.
        if (!resolved.startsWith(source)) {
            throw IOException("Reusable output contains a symbolic link pointing outside it: ${path.fileName}.")
        }
        // It returns the unchanged relative target, so the recreated link points inside the copy
        // and not back into the source.
        return target
    }
    // visitFileFailed is not overridden, so an unreadable entry or any thrown IOException ends the
    // walk and reaches the caller. Whatever was copied so far stays in place.
    Files.walkFileTree(
        source,
        object : SimpleFileVisitor<java.nio.file.Path>() {
            override fun preVisitDirectory(
                dir: java.nio.file.Path,
                attrs: BasicFileAttributes,
            ): FileVisitResult {
                // Relativizing the source root itself yields an empty path, so the destination
                // root is created here as well.
                Files.createDirectories(destination.resolve(source.relativize(dir)))
                return FileVisitResult.CONTINUE
            }

            override fun visitFile(
                file: java.nio.file.Path,
                attrs: BasicFileAttributes,
            ): FileVisitResult {
                val target = destination.resolve(source.relativize(file))
                target.parent?.let { Files.createDirectories(it) }
                when {
                    // The walk does not follow links, so they arrive here as files. Unlike the
                    // copy below, createSymbolicLink does not replace an existing entry.
                    attrs.isSymbolicLink || Files.isSymbolicLink(file) ->
                        Files.createSymbolicLink(target, resolveSymlinkTarget(file))
                    attrs.isRegularFile ->
                        Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES)
                    else -> throw IOException("Reusable output contains an unsupported file: ${file.fileName}")
                }
                return FileVisitResult.CONTINUE
            }
        },
    )
}
