package com.quameren.desktop.data.services

import java.io.File
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.channels.OverlappingFileLockException
import java.nio.file.AccessDeniedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.Properties
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import java.util.zip.ZipException
import java.util.zip.ZipFile

/**
 * Unpacks bundled zip archives into [directory], one subdirectory per archive, named after
 * the start of its SHA-256.
 *
 * A tree is reused while its marker file and its contents still match the archive. Otherwise
 * the archive is checked against its digest, extracted into a staging directory and moved
 * into place in one step.
 *
 * Unpacking is serialised within the process by a lock shared by all instances, and across
 * processes by a lock file in [directory].
 */
class ArchiveUnpacker(private val directory: File) {

    /** Set once a locked pass has run; after that a current tree is returned without locking. */
    private var checked = false

    /**
     * Returns the tree for [archive], extracting it first when the copy on disk is missing
     * or does not match.
     */
    fun unpack(archive: Archive): Result {
        val key = shortKey(archive.sha256)
        val target = File(directory, key)
        // The lock is skipped only after one locked pass in this instance has run, so the first
        // call always goes on to remove stale entries.
        if (target.isUpToDate(archive) && checked) {
            return Result(directory = target, unpacked = false)
        }

        // File locks are held by the whole JVM and do not keep threads apart, so threads are
        // serialised here first.
        unpackLock.lock()
        try {
            return withLock {
                // Checked again under the lock, because another thread or process may have
                // finished the same tree while this one waited.
                val alreadyCurrent = target.isUpToDate(archive)
                if (!alreadyCurrent) {
                    extractArchive(archive, key, target)
                }
                // Runs even when nothing was extracted, so older trees and staging directories
                // left by an interrupted run are removed.
                deleteStaleEntries(keep = key)
                checked = true

                Result(directory = target, unpacked = !alreadyCurrent)
            }
        } finally {
            unpackLock.unlock()
        }
    }

    /** True when the tree on disk is complete and matches [archive]. */
    fun File.isUpToDate(archive: Archive): Boolean {
        val marker = File(this, MarkerFile)
        if (!marker.isFile) return false

        val properties = runCatching {
            Properties().apply { marker.inputStream().use { load(it) } }
        }.getOrNull() ?: return false

        if (properties.getProperty(PropSha256) != archive.sha256) return false
        if (properties.getProperty(PropFiles) != archive.fileCount.toString()) return false
        if (properties.getProperty(PropBytes) != archive.totalBytes.toString()) return false

        // The marker is only believed once the tree behind it adds up to what it promises.
        var files = 0
        var bytes = 0L
        walkTopDown()
            .filter { it.isFile && it != marker }
            .forEach { file ->
                files += 1
                bytes += file.length()
            }
        return files == archive.fileCount && bytes == archive.totalBytes
    }

    /**
     * Checks [archive], extracts it in full into a staging directory beside the tree and
     * only then moves the result to [target].
     */
    private fun extractArchive(archive: Archive, key: String, target: File) {
        if (!archive.file.isFile) {
            throw ToolchainIOException(
                WorkerToolsStatus.MISSING,
                "${archive.file.name} is missing from the app",
            )
        }

        // The archive must match its expected digest before anything is extracted.
        if (!archive.file.sha256().equals(archive.sha256, ignoreCase = true)) {
            throw ToolchainIOException(
                WorkerToolsStatus.DAMAGED,
                "${archive.file.name} does not match the checksum it was installed with",
            )
        }

        // Staging stays inside directory, so the later ATOMIC_MOVE stays on one file system, where
        // such a move can be made.
        val staging = File(directory, ".tmp-${UUID.randomUUID().toString().take(6)}")
        try {
            var written = 0
            var bytes = 0L
            ZipFile(archive.file).use { zip ->
                val root = staging.canonicalFile.toPath()
                zip.entries().asSequence().forEach { entry ->
                    val target = staging.resolve(entry.name)
                    // Entries whose path leads outside the staging directory are rejected.
                    if (!target.canonicalFile.toPath().startsWith(root)) {
                        throw ToolchainIOException(
                            WorkerToolsStatus.DAMAGED,
                            "the archive has an unsafe entry",
                        )
                    }
                    if (entry.isDirectory) {
                        target.mkdirs()
                    } else {
                        target.parentFile.mkdirs()
                        zip.getInputStream(entry).use { input ->
                            Files.copy(input, target.toPath())
                        }
                        written += 1
                        // Sizes are taken from the files as written, so the total below reflects
                        // what is on disk.
                        bytes += target.length()
                    }
                }
            }

            // The extracted totals must match what the archive is expected to hold.
            if (written != archive.fileCount || bytes != archive.totalBytes) {
                throw ToolchainIOException(
                    WorkerToolsStatus.DAMAGED,
                    "the archive holds $written files ($bytes bytes), expected " +
                        "${archive.fileCount} (${archive.totalBytes} bytes)",
                )
            }

            // Written before the move, so the marker arrives together with the tree.
            staging.resolve(MarkerFile)
                .writeText("$PropSha256=${archive.sha256}\n$PropFiles=$written\n$PropBytes=$bytes\n")

            // This is a tree that failed isUpToDate. It is cleared first, because the move does
            // not replace an existing target.
            if (target.exists()) {
                target.deleteUnpacked()
                if (target.exists()) {
                    throw IOException("could not remove an incomplete copy at ${target.absolutePath}")
                }
            }
            moveWithRetry(staging, target)
        } catch (error: ToolchainIOException) {
            staging.deleteRecursively()
            throw error
        } catch (error: ZipException) {
            staging.deleteRecursively()
            throw ToolchainIOException(
                WorkerToolsStatus.DAMAGED,
                "the archive cannot be read: ${error.message}",
                error,
            )
        } catch (error: IOException) {
            staging.deleteRecursively()
            throw ToolchainIOException(
                WorkerToolsStatus.UNPACK_FAILED,
                "${error::class.simpleName}: ${error.message ?: "I/O error"}" +
                    " (into ${directory.absolutePath})",
                error,
            )
        }
    }

    /** Moves atomically, retrying a denied move up to 20 times, 250 ms apart. */
    private fun moveWithRetry(source: File, target: File) {
        var attempt = 0
        while (true) {
            try {
                Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE)
                return
            } catch (error: AccessDeniedException) {
                // That makes 20 attempts with 19 pauses, about 4.75 s in all, before the denial is
                // passed on.
                if (++attempt >= 20) throw error
                Thread.sleep(250)
            }
        }
    }

    /** Deletes everything in [directory] except the tree named [keep] and the lock file. */
    private fun deleteStaleEntries(keep: String) {
        directory.listFiles().orEmpty().forEach { entry ->
            if (entry.name == keep) return@forEach
            if (entry.name == LockFile) return@forEach
            if (entry.isDirectory) entry.deleteUnpacked() else entry.delete()
        }
    }

    private fun File.deleteUnpacked() {
        // The marker goes first, so a deletion that stops partway never leaves a tree that still
        // looks complete.
        File(this, MarkerFile).delete()
        deleteRecursively()
    }

    /** Runs [action] while holding the lock file in [directory]. */
    private fun <T> withLock(action: () -> T): T {
        directory.mkdirs()
        // mkdirs returns false when the directory already exists, so the outcome is judged from
        // isDirectory.
        if (!directory.isDirectory) {
            throw ToolchainIOException(
                WorkerToolsStatus.UNPACK_FAILED,
                "could not create ${directory.absolutePath}",
            )
        }

        val channel = try {
            FileChannel.open(
                File(directory, LockFile).toPath(),
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
            )
        } catch (error: IOException) {
            throw ToolchainIOException(
                WorkerToolsStatus.UNPACK_FAILED,
                "could not open the unpack lock: ${error.message}",
                error,
            )
        }

        return channel.use {
            // When the file lock cannot be taken, the work goes ahead without it.
            val fileLock = try {
                // This blocks until another process releases the file lock.
                // OverlappingFileLockException means this JVM already holds a lock on the file.
                channel.lock()
            } catch (error: IOException) {
                null
            } catch (error: OverlappingFileLockException) {
                null
            }
            try {
                action()
            } finally {
                // A failed release is ignored; closing the channel in use also releases the lock.
                runCatching { fileLock?.release() }
            }
        }
    }

    /** A bundled archive with its expected SHA-256, file count and total size. */
    data class Archive(
        val file: File,
        val sha256: String,
        val fileCount: Int,
        val totalBytes: Long,
    )

    data class Result(val directory: File, val unpacked: Boolean)

    companion object {
        /** Shared by all instances, so unpacking is serialised within the process. */
        private val unpackLock = ReentrantLock()

        /** The directory name for an archive: the first 12 hex digits of its digest, lowercased. */
        fun shortKey(sha256: String): String = sha256.lowercase().take(12)

        fun File.sha256(): String {
            val digest = MessageDigest.getInstance("SHA-256")
            inputStream().use { input ->
                val buffer = ByteArray(65_536)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    digest.update(buffer, 0, n)
                }
            }
            // Each byte becomes two lowercase hex digits, even when negative, giving 64 characters
            // that shortKey and the ignoreCase check depend on.
            return digest.digest().joinToString("") { "%02x".format(it) }
        }

        private const val MarkerFile = ".ipek-unpacked"
        private const val LockFile = ".lock"
        private const val PropSha256 = "sha256"
        private const val PropFiles = "files"
        private const val PropBytes = "bytes"
    }
}
