package com.quameren.desktop.data.marketplace.projects

import com.quameren.desktop.data.marketplace.workflows.WorkflowPackageReader
import java.io.InputStream
import java.security.MessageDigest
import java.util.Locale

/**
 * Path and checksum rules shared by the project package reader and writer.
 */
object PackagePathValidator {
    /** Why an entry path is refused; [code] is the package error code. */
    data class PathProblem(val code: String, val reason: String)

    /**
     * Null when [path] may stand in a project package: relative, '/'-separated, without empty,
     * "." or ".." segments or control characters, and not the manifest or a reserved folder.
     */
    fun findPathProblem(path: String): PathProblem? {
        val segments = path.split('/')
        if (!WorkflowPackageReader.isSafeEntryPath(path) ||
            segments.any { it.isEmpty() || it == "." } ||
            path.any { it.isISOControl() }
        ) {
            return PathProblem("package_unsafe_path", "an unsafe entry path: $path")
        }
        if (path.equals(ProjectPackageManifest.MANIFEST_PATH, ignoreCase = true)) {
            return PathProblem("package_unsafe_path", "the reserved path $path")
        }
        return null
    }

    /** The form two paths are compared in on a case-insensitive disk. */
    fun toLowerRoot(path: String): String = path.lowercase(Locale.ROOT)

    /** Hex SHA-256 and byte count of everything [input] yields. */
    fun sha256AndSize(input: InputStream): Pair<String, Long> {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(64 * 1024)
        var size = 0L
        while (true) {
            val read = input.read(buffer)
            if (read == -1) break
            digest.update(buffer, 0, read)
            size += read
        }
        return toHex(digest.digest()) to size
    }

    fun toHex(bytes: ByteArray): String = HexEncoder.encode(bytes)
}
