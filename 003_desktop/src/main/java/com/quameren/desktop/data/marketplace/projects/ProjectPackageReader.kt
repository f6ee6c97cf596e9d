/*
 * Reads entries of an already previewed package from an open ZipFile, but only entries listed in
 * the manifest, and checks each one's SHA-256 and byte count against the manifest while streaming.
 * readBytes and readText buffer an entry in memory. extractEntry and extractPrefix go through
 * writeEntry, which streams into a temporary file in the target folder and then moves it into
 * place, so a failed check never leaves content at the target name. extractPrefix keeps every
 * target under a canonical root and builds folders one level at a time, rejecting symbolic links.
 * close closes the zip, so all reads must come before it.
 */
package com.quameren.desktop.data.marketplace.projects

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.UUID
import java.util.zip.ZipFile

class ProjectPackageReader(
    val project: PreviewedPackage,
    private val zipFile: ZipFile,
    private val readLimit: Long,
) : AutoCloseable {
    val manifest: ProjectPackageManifest
        get() = project.manifest

    fun readText(
        path: String,
        maxBytes: Long,
    ): String? = readBytes(path, maxBytes)?.toString(Charsets.UTF_8)

    fun readBytes(
        path: String,
        maxBytes: Long,
    ): ByteArray? {
        // A path that is not in the manifest yields null even if the zip holds it. The declared
        // size is checked here, and copyEntry later checks the real byte count against it.
        val entry = findEntry(path) ?: return null
        if (entry.bytes > maxBytes) {
            throw ProjectPackageReadException("package_too_large_expanded", "$path is larger than $maxBytes bytes.")
        }
        val output = ByteArrayOutputStream()
        copyEntry(entry, output)
        return output.toByteArray()
    }

    fun extractEntry(
        packagePath: String,
        targetFile: File,
        replaceExisting: Boolean = false,
    ): Long = writeEntry(packagePath, targetFile.absoluteFile.toPath(), replaceExisting, null)

    fun extractPrefix(
        packagePrefix: String,
        targetRoot: File,
        targetRelativePath: (String) -> String?,
    ): List<File> {
        // canonicalFile resolves links in the root itself, so the containment test below compares
        // real locations.
        val root = targetRoot.canonicalFile.toPath()
        val written = mutableListOf<File>()
        manifest.entries
            .filter { it.path.startsWith(packagePrefix) }
            .sortedBy { it.path }
            .forEach { entry ->
                val relative = targetRelativePath(entry.path) ?: return@forEach
                // normalize folds "..", so a mapping of "../x" lands beside the root and fails
                // startsWith. A mapping of "" or "." equals root and is rejected too.
                val target = root.resolve(relative).normalize()
                if (!target.startsWith(root) || target == root) {
                    throw ProjectPackageReadException("package_unsafe_path", "${entry.path} would land outside the project folder.")
                }
                val projectRelative = root.relativize(target).joinToString("/")
                val topLevel = projectRelative.substringBefore('/')
                val isImport = projectRelative.startsWith("imports/")
                // Only the first segment is compared, ignoring case, so "Foo/a" matches a reserved
                // "foo". Anything under imports/ is exempt.
                if (!isImport && ProjectPackageManifest.RESERVED_PROJECT_PATHS.any { it.equals(topLevel, ignoreCase = true) }) {
                    throw ProjectPackageReadException("package_reserved_path", "${entry.path} would overwrite '$topLevel' in the project.")
                }
                // Overwriting is never allowed here. If a later entry throws, files already
                // written stay on disk.
                writeEntry(entry.path, target, replaceExisting = false, commitRoot = root)
                written += target.toFile()
            }
        return written
    }

    private fun writeEntry(
        packagePath: String,
        target: Path,
        replaceExisting: Boolean,
        commitRoot: Path?,
    ): Long {
        val entry = findEntry(packagePath) ?: throw ProjectPackageReadException("package_entry_missing", "$packagePath is not in the package.")
        if (Files.isSymbolicLink(target)) {
            throw ProjectPackageReadException("package_unsafe_path", "Tessera will not write through a symbolic link: ${target.fileName}")
        }
        // NOFOLLOW_LINKS makes a dangling link count as existing.
        if (!replaceExisting && Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            throw ProjectPackageReadException("package_reserved_path", "Tessera will not overwrite an existing file: ${target.fileName}")
        }
        val parent = target.parent ?: throw ProjectPackageReadException("package_unsafe_path", "$packagePath has no folder to land in.")
        ensureDirectories(parent, commitRoot)
        // The temporary file sits in the target folder, so the move stays on one file system. The
        // random name together with CREATE_NEW means no existing file is reused.
        val temporary = parent.resolve(".ipek-${UUID.randomUUID()}.part")
        try {
            Files.newOutputStream(temporary, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS).buffered().use { output ->
                copyEntry(entry, output)
            }
            if (replaceExisting) {
                try {
                    // Prefers an atomic replace and falls back to a plain replace where the file
                    // system cannot do one.
                    Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
                } catch (error: AtomicMoveNotSupportedException) {
                    Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING)
                }
            } else {
                try {
                    // Without REPLACE_EXISTING the move fails if the target appeared after the
                    // check above. That case is reported the same way.
                    Files.move(temporary, target)
                } catch (error: FileAlreadyExistsException) {
                    throw ProjectPackageReadException("package_reserved_path", "Tessera will not overwrite an existing file: ${target.fileName}")
                }
            }
        } finally {
            // After a successful move the temporary path is gone, so this only clears leftovers
            // from a failed copy or move.
            Files.deleteIfExists(temporary)
        }
        return entry.bytes
    }

    // Below the root, folders are created one level at a time so that no symbolic link is followed.
    private fun ensureDirectories(
        target: Path,
        root: Path?,
    ) {
        if (root != null && target.startsWith(root)) {
            Files.createDirectories(root)
            var current: Path = root
            root.relativize(target).forEach { component ->
                if (component.toString().isEmpty()) return@forEach
                current = current.resolve(component)
                // Checked before and after creation. A concurrent creation is tolerated and then
                // re-checked.
                ensureDirectory(current)
                if (!Files.exists(current, LinkOption.NOFOLLOW_LINKS)) {
                    try {
                        Files.createDirectory(current)
                    } catch (_: FileAlreadyExistsException) {
                    }
                    ensureDirectory(current)
                }
            }
        } else {
            // Outside a root the whole chain is created at once, with the final folder checked
            // before and after.
            ensureDirectory(target)
            Files.createDirectories(target)
            ensureDirectory(target)
        }
    }

    private fun ensureDirectory(path: Path) {
        if (Files.isSymbolicLink(path)) {
            throw ProjectPackageReadException("package_unsafe_path", "'${path.fileName}' is a symbolic link; Tessera will not write through it.")
        }
        if (Files.exists(path, LinkOption.NOFOLLOW_LINKS) && !Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            throw ProjectPackageReadException("package_unsafe_path", "'${path.fileName}' is a file, not a folder.")
        }
    }

    /**
     * Linear scan. If paths repeat, the first match wins.
     */
    private fun findEntry(path: String): ProjectPackageEntry? = manifest.entries.firstOrNull { it.path == path }

    private fun copyEntry(
        entry: ProjectPackageEntry,
        output: OutputStream,
    ) {
        val zipEntry = zipFile.getEntry(entry.path)
        // ZipFile.getEntry can fall back to the name with a trailing "/", so the exact name and
        // directory checks reject that match.
        if (zipEntry == null || zipEntry.name != entry.path || zipEntry.isDirectory) {
            throw ProjectPackageReadException("package_entry_missing", "${entry.path} is missing from the file.")
        }
        val digest = MessageDigest.getInstance("SHA-256")
        var bytes = 0L
        // Bytes reach output before the hash is known. writeEntry deletes its temporary file on
        // failure, but readBytes never returns partial data because the exception comes first.
        zipFile.getInputStream(zipEntry).use { base ->
            val limited = ExpansionLimitInputStream(base, readLimit)
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = limited.read(buffer)
                if (read == -1) break
                digest.update(buffer, 0, read)
                output.write(buffer, 0, read)
                bytes += read
            }
        }
        // The content must still match the hash and size recorded when the package was previewed.
        val hash = PackagePathValidator.toHex(digest.digest())
        if (hash != entry.sha256 || bytes != entry.bytes) {
            throw ProjectPackageReadException("package_changed_since_preview", "${entry.path} changed since the file was previewed. Open the file again.")
        }
    }

    override fun close() {
        // Invalidates every later read on this reader.
        zipFile.close()
    }
}
