package com.quameren.desktop.workerplugins.packages

import com.quameren.desktop.workerplugins.identity.CatalogWorkerReadOnlyException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.LinkedHashSet
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

class WorkerPluginPackageManager(
    val workerLibraryDir: File,
) {
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
    private val packageWriteMutex = Mutex()

    internal fun requirePackageWithinCaps(packageFile: File) {
        require(packageFile.isFile) { "Worker package not found: ${packageFile.path}" }
        require(packageFile.length() <= WORKER_PACKAGE_CAPS.maxPackageBytes) {
            "Worker package is ${packageFile.length()} bytes; the limit is ${WORKER_PACKAGE_CAPS.maxPackageBytes}."
        }
        ZipFile(packageFile).use { zip ->
            var entryCount = 0
            var expandedBytes = 0L
            for (entry in zip.entries()) {
                if (entry.isDirectory) continue
                // Directories don't count toward the entry limit.
                require(++entryCount <= WORKER_PACKAGE_CAPS.maxEntries) {
                    "Worker package has more than ${WORKER_PACKAGE_CAPS.maxEntries} entries."
                }
                // Entries of unknown size report a negative size and are measured by reading them.
                val entrySize = if (entry.size >= 0L) {
                    entry.size
                } else {
                    // Reading stops with an exception once the entry passes the per-entry limit,
                    // so an unknown size can't be read without bound.
                    zip.getInputStream(entry).use { input ->
                        input.countBytesCapped(WORKER_PACKAGE_CAPS.maxEntryBytes)
                    }
                }
                require(
                    entrySize <= WORKER_PACKAGE_CAPS.maxEntryBytes
                ) {
                    "Package entry ${entry.name} is $entrySize bytes; the limit is ${WORKER_PACKAGE_CAPS.maxEntryBytes}."
                }
                if (entrySize > 0) {
                    expandedBytes += entrySize
                    require(expandedBytes <= WORKER_PACKAGE_CAPS.maxExpandedBytes) {
                        "Worker package expands beyond ${WORKER_PACKAGE_CAPS.maxExpandedBytes} bytes."
                    }
                }
            }
        }
    }

    private fun InputStream.countBytesCapped(limit: Long): Long {
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var totalBytes = 0L
        while (true) {
            val bytesRead = read(buffer)
            if (bytesRead == -1) break
            totalBytes += bytesRead
            require(totalBytes <= limit) { "Package entry exceeds $limit bytes" }
        }
        return totalBytes
    }

    internal fun InputStream.readBytesCapped(limit: Long): ByteArray =
        ByteArrayOutputStream().also { output -> copyToCapped(output, limit) }.toByteArray()

    internal fun InputStream.copyToCapped(output: OutputStream, limit: Long) {
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var totalBytes = 0L
        while (true) {
            val bytesRead = read(buffer)
            if (bytesRead == -1) break
            totalBytes += bytesRead
            // The check runs before the write, so the output never receives more than limit bytes.
            require(totalBytes <= limit) { "Package entry exceeds $limit bytes" }
            output.write(buffer, 0, bytesRead)
        }
    }

    /**
     * Rewrites through this manager run one at a time, so two read-copy-replace cycles on the same
     * file can't drop each other's entries.
     */
    internal suspend fun rewritePackage(packageFile: File, entries: Map<String, ByteArray>) {
        packageWriteMutex.withLock {
            rewritePackageLocked(packageFile, entries)
        }
    }

    internal fun rewritePackageLocked(packageFile: File, entries: Map<String, ByteArray>) {
        packageFile.parentFile?.mkdirs()
        // The temp file sits in the package's own directory, so the final move stays on one
        // filesystem.
        val tempFile = Files.createTempFile(packageFile.parentFile.toPath(), "${packageFile.name}.", ".tmp").toFile()
        val replacedPaths = entries.keys.toSet()
        try {
            ZipOutputStream(tempFile.outputStream()).use { output ->
                val written = LinkedHashSet<String>()
                if (packageFile.exists()) {
                    ZipFile(packageFile).use { zip ->
                        for (entry in zip.entries()) {
                            // Entries being replaced are left out, and only the first of any
                            // duplicate names is copied. Directory entries are dropped.
                            if (!entry.isDirectory && entry.name !in replacedPaths && entry.name !in written) {
                                output.putNextEntry(ZipEntry(entry.name))
                                zip.getInputStream(entry).use { input -> input.copyTo(output) }
                                output.closeEntry()
                                written.add(entry.name)
                            }
                        }
                    }
                }
                // New entries are written in sorted path order, so the same map always gives the
                // same entry order.
                entries.toSortedMap().forEach { (path, bytes) ->
                    if (written.add(path)) {
                        output.putNextEntry(ZipEntry(path))
                        output.write(bytes)
                        output.closeEntry()
                    }
                }
            }
            // An atomic replace means readers see either the old package or the new one, never a
            // partial file. Where atomic moves aren't supported, a plain replace is used instead.
            try {
                Files.move(
                    tempFile.toPath(),
                    packageFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE,
                )
            } catch (error: AtomicMoveNotSupportedException) {
                Files.move(tempFile.toPath(), packageFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // After a successful move this finds nothing to delete. After a failure it removes the
            // partial temp file.
            Files.deleteIfExists(tempFile.toPath())
        }
    }

    internal fun requireNotCatalogWorker(vendorId: String) {
        if (isReservedVendorId(vendorId)) {
            throw CatalogWorkerReadOnlyException(vendorId)
        }
    }

    internal fun packageFileFor(vendorId: String): File =
        File(workerLibraryDir, "${sanitizeFileName(vendorId)}.ipek")

    /**
     * For example, versionDir(3) gives "versions/v3".
     */
    internal fun versionDir(version: Int): String = "versions/v$version"

    /**
     * The prefix match ignores case, so "Run.Ipek.x" is reserved too.
     */
    internal fun isReservedVendorId(vendorId: String): Boolean =
        vendorId.startsWith("run.ipek.", ignoreCase = true)

    internal fun sanitizeFileName(name: String): String {
        // For example, "..a b.." becomes "a-b". A name made only of stripped characters falls back
        // to "worker".
        val safe = name.replace(Regex("[^A-Za-z0-9._-]+"), "-").trim('-', '.')
        return safe.ifBlank { "worker" }
    }

    private fun sha256(value: String): String =
        sha256(value.toByteArray(Charsets.UTF_8))

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun bundledPackageResourcePath(basePath: String, resource: String): String {
        // For example, "a/b/manifest.json" with "icon.png" gives "a/b/icon.png". A base with no
        // '/' gives "icon.png".
        val parent = basePath.substringBeforeLast('/', missingDelimiterValue = "")
        return if (parent.isBlank()) resource else "$parent/$resource"
    }

    companion object
}

private val WORKER_PACKAGE_CAPS = WorkerPackageCaps()

/**
 * Sizes are in bytes: 250 MiB per package, 150 MiB per entry, and 500 MiB expanded in total.
 */
private data class WorkerPackageCaps(
    val maxPackageBytes: Long = 250L * 1024L * 1024L,
    val maxEntries: Int = 2_000,
    val maxEntryBytes: Long = 150L * 1024L * 1024L,
    val maxExpandedBytes: Long = 500L * 1024L * 1024L,
)
