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

/**
 * An open project package.
 *
 * It keeps the zip file open and re-reads entries from it, verifying each one
 * against the manifest as it is read. [close] releases the file handle.
 */
class OpenedProjectPackage internal constructor(
    val inspectedPackage: InspectedProjectPackage,
    private val zipFile: ZipFile,
    private val rateLimit: Long,
) : AutoCloseable {
    val manifest: ProjectPackageManifest get() = inspectedPackage.manifest

    /** Entry bytes decoded as UTF-8 text; `null` when the package has no such entry. */
    fun readEntryText(zipPath: String, maxNestedBytes: Long): String? =
        readEntryBytes(zipPath, maxNestedBytes)?.toString(Charsets.UTF_8)

    /** Entry bytes; `null` when the package has no such entry. Bounded by [maxNestedBytes]. */
    fun readEntryBytes(zipPath: String, maxNestedBytes: Long): ByteArray? {
        val entry = findEntry(zipPath) ?: return null
        // The manifest size is checked before anything is decompressed; copyVerified enforces the
        // actual count afterwards.
        if (entry.bytes > maxNestedBytes) {
            throw ProjectPackageReadException(
                "package_too_large_expanded",
                "$zipPath is larger than $maxNestedBytes bytes.",
            )
        }
        val buffer = ByteArrayOutputStream()
        copyVerified(entry, buffer)
        return buffer.toByteArray()
    }

    /**
     * Copies one entry into a single file on disk, verifying it as it is
     * written. Overwrites nothing unless [overwrite] is set. Returns the number
     * of bytes written.
     */
    fun extractEntry(zipPath: String, destinationFile: File, overwrite: Boolean = false): Long {
        // The path is made absolute so it has a parent folder; with no root, ensureFolder checks
        // only that parent.
        val destination = destinationFile.absoluteFile.toPath()
        return writeEntry(zipPath, destination, overwrite, root = null)
    }

    /**
     * Copies every entry under [prefix] into [rootDirectory], in path order,
     * placing each at the relative path [rejectReserved] maps it to; entries it
     * maps to `null` are skipped.
     *
     * Nothing is overwritten, and an entry that would land outside the folder or
     * on a reserved project path (other than under `imports/`) is refused.
     *
     * Returns the files written.
     */
    fun extractEntries(
        prefix: String,
        rootDirectory: File,
        rejectReserved: (String) -> String?,
    ): List<File> {
        // The canonical root resolves links, so the startsWith check compares real locations.
        val root = rootDirectory.canonicalFile.toPath()
        val written = mutableListOf<File>()
        // Sorting makes the extraction order independent of the manifest order.
        val matching = manifest.entries
            .filter { it.path.startsWith(prefix) }
            .sortedWith(EntryPathComparator)
        for (entry in matching) {
            // A null mapping skips the entry without writing anything.
            val relativePath = rejectReserved(entry.path) ?: continue
            val destination = root.resolve(relativePath).normalize()
            // Refuses paths that normalize to the folder itself, such as "a/..", as well as any
            // that climb above it.
            if (!destination.startsWith(root) || destination == root) {
                throw ProjectPackageReadException(
                    "package_unsafe_path",
                    "${entry.path} would land outside the project folder.",
                )
            }
            val projectPath = root.relativize(destination).joinToString("/")
            val firstSegment = projectPath.substringBefore('/')
            // Reserved names match in any letter case, so "Workflows/x" is treated like
            // "workflows/x".
            if (ProjectPackageManifest.RESERVED_PROJECT_PATHS.any { it.equals(firstSegment, ignoreCase = true) } &&
                !projectPath.startsWith("imports/")
            ) {
                throw ProjectPackageReadException(
                    "package_reserved_path",
                    "${entry.path} would overwrite '$firstSegment' in the project.",
                )
            }
            // Extraction into a project never overwrites.
            writeEntry(entry.path, destination, overwrite = false, root = root)
            written += destination.toFile()
        }
        return written
    }

    /**
     * Streams one entry to [destination] through a temporary `.part` file in the
     * same folder, opened without following links, and moves it into place once
     * the copy has been verified. The temporary file is always removed.
     */
    private fun writeEntry(zipPath: String, destination: Path, overwrite: Boolean, root: Path?): Long {
        val entry = findEntry(zipPath) ?: throw ProjectPackageReadException(
            "package_entry_missing",
            "$zipPath is not in the package.",
        )
        // A link at the destination is refused even when overwriting is allowed.
        if (Files.isSymbolicLink(destination)) {
            throw ProjectPackageReadException(
                "package_unsafe_path",
                "Ipek will not write through a symbolic link: ${destination.fileName}",
            )
        }
        if (!overwrite) {
            // NOFOLLOW_LINKS: a link here is something in the way, and is
            // refused rather than used.
            if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
                throw ProjectPackageReadException(
                    "package_reserved_path",
                    "Ipek will not overwrite an existing file: ${destination.fileName}",
                )
            }
        }
        val parent = destination.parent
            ?: throw ProjectPackageReadException("package_unsafe_path", "$zipPath has no folder to land in.")
        ensureFolder(parent, root)

        // The temporary file sits in the destination folder so the move stays on one file system.
        // The random name with CREATE_NEW never reuses an existing file.
        val temporary = parent.resolve(".ipek-${UUID.randomUUID()}.part")
        try {
            val written = Files.newOutputStream(
                temporary,
                StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE,
                LinkOption.NOFOLLOW_LINKS,
            ).buffered().use { out ->
                copyVerified(entry, out)
                // This equals the bytes written, because copyVerified throws on any count
                // mismatch.
                entry.bytes
            }
            if (overwrite) {
                try {
                    Files.move(
                        temporary,
                        destination,
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING,
                    )
                } catch (ignored: AtomicMoveNotSupportedException) {
                    // Falls back to a replacing move that is not atomic where the file system
                    // cannot move atomically.
                    Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING)
                }
            } else {
                try {
                    // Without REPLACE_EXISTING the move fails when the
                    // destination already exists.
                    Files.move(temporary, destination)
                } catch (ignored: FileAlreadyExistsException) {
                    throw ProjectPackageReadException(
                        "package_reserved_path",
                        "Ipek will not overwrite an existing file: ${destination.fileName}",
                    )
                }
            }
            return written
        } finally {
            // After a successful move the temporary file is gone and this does nothing; after a
            // failure it removes the partial copy.
            Files.deleteIfExists(temporary)
        }
    }

    /**
     * Creates [path] and everything above it, checking that each component is a
     * real directory and not a symbolic link or a file. Under [root], each
     * component is created and checked one at a time.
     */
    private fun ensureFolder(path: Path, root: Path?) {
        if (root != null && path.startsWith(root)) {
            Files.createDirectories(root)
            var cursor: Path = root
            for (segment in root.relativize(path)) {
                // When path equals root, relativize yields a single empty segment, which is
                // skipped.
                if (segment.toString().isEmpty()) continue
                cursor = cursor.resolve(segment)
                // Each component is checked before it is created, so a link or file already at
                // that spot is refused rather than entered.
                checkSafeFolder(cursor)
                if (!Files.exists(cursor, LinkOption.NOFOLLOW_LINKS)) {
                    try {
                        Files.createDirectory(cursor)
                    } catch (ignored: FileAlreadyExistsException) {
                        // Made between the check and the create. It is checked
                        // again below.
                    }
                    // Checked again in case something else created the component after the
                    // existence check.
                    checkSafeFolder(cursor)
                }
            }
            return
        }
        // Without a root only the final folder is checked, once before and once after it is
        // created.
        checkSafeFolder(path)
        Files.createDirectories(path)
        checkSafeFolder(path)
    }

    /**
     * With duplicate paths, the first listed entry wins.
     */
    private fun findEntry(zipPath: String): ProjectPackageEntry? =
        manifest.entries.firstOrNull { it.path == zipPath }

    /**
     * Streams one entry out of the zip while updating a SHA-256, then checks the
     * digest and the byte count against the manifest. The decompression stream
     * is limited by an [ExpansionLimitInputStream] using [rateLimit].
     */
    private fun copyVerified(entry: ProjectPackageEntry, out: OutputStream) {
        val zipEntry = zipFile.getEntry(entry.path)
        // ZipFile.getEntry can fall back to the name with a trailing slash, so the returned name
        // is compared exactly and directories are refused.
        if (zipEntry == null || zipEntry.name != entry.path || zipEntry.isDirectory) {
            throw ProjectPackageReadException(
                "package_entry_missing",
                "${entry.path} is missing from the file.",
            )
        }
        val digest = MessageDigest.getInstance("SHA-256")
        var written = 0L
        zipFile.getInputStream(zipEntry).use { source ->
            val limited = ExpansionLimitInputStream(source, rateLimit)
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = limited.read(buffer)
                if (read == -1) break
                digest.update(buffer, 0, read)
                out.write(buffer, 0, read)
                written += read
            }
        }
        val actualSha = HexEncoder.encode(digest.digest())
        // Both the digest and the byte count must match the manifest; either mismatch means the
        // file no longer matches what was previewed.
        if (actualSha != entry.sha256 || written != entry.bytes) {
            throw ProjectPackageReadException(
                "package_changed_since_preview",
                "${entry.path} changed since the file was previewed. Open the file again.",
            )
        }
    }

    override fun close() {
        // Entries cannot be read after this.
        zipFile.close()
    }

    /** Orders entries by path. */
    private object EntryPathComparator : Comparator<ProjectPackageEntry> {
        /**
         * String order is case-sensitive: "B/x" sorts before "a/x".
         */
        override fun compare(a: ProjectPackageEntry, b: ProjectPackageEntry): Int =
            compareValues(a.path, b.path)
    }

    private companion object {
        /**
         * Refuses a component that exists and is not a plain folder.
         *
         * A symbolic link is refused even when its target is a directory, so a
         * folder cannot be swapped for a link pointing elsewhere on the disk.
         */
        fun checkSafeFolder(path: Path) {
            if (Files.isSymbolicLink(path)) {
                throw ProjectPackageReadException(
                    "package_unsafe_path",
                    "'${path.fileName}' is a symbolic link; Ipek will not write through it.",
                )
            }
            if (Files.exists(path, LinkOption.NOFOLLOW_LINKS) &&
                !Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)
            ) {
                throw ProjectPackageReadException(
                    "package_unsafe_path",
                    "'${path.fileName}' is a file, not a folder.",
                )
            }
        }
    }
}
