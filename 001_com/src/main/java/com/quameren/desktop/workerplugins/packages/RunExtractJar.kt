/*
 * Pulls one built version's jar out of a worker package archive into a per-version runtime cache
 * directory and returns the cached file. The package is located, checked against size caps and its
 * manifest read to find the version's jar entry, whose bytes are read into memory with a cap.
 */
package com.quameren.desktop.workerplugins.packages

import com.quameren.desktop.workerplugins.identity.WorkerIdResolver
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.zip.ZipFile

internal suspend fun WorkerPluginPackageManager.runExtractJar(pluginId: String, versionNumber: Int): File {
    val cleanId = WorkerIdResolver.canonicalPluginId(pluginId)
    val file = packageFileFor(cleanId)
    if (!file.isFile) throw IllegalStateException("Worker package not found for $pluginId")
    requirePackageWithinCaps(file)
    val base = readManifest(file) ?: throw IllegalStateException("Worker package not found for $pluginId")
    val version = base.versions.firstOrNull { it.versionNumber == versionNumber }
        ?: throw IllegalStateException("Worker $pluginId has no v$versionNumber")
    val jarPath = version.jarPath ?: throw IllegalStateException("Worker $pluginId v$versionNumber has not been built")
    val jarBytes = ZipFile(file).use { zip ->
        val entry = zip.getEntry(jarPath) ?: throw IllegalStateException("Package is missing $jarPath")
        zip.getInputStream(entry).use { input -> input.readBytesCapped(157_286_400L) }
    }
    val versionDir = File(runtimeCacheDir, sanitizeFileName(cleanId) + "/v" + versionNumber)
    versionDir.mkdirs()
    // Naming by a prefix of the content hash lets the exists check skip writing when identical
    // bytes are already cached.
    val output = versionDir.resolve("worker-${sha256(jarBytes).take(24)}.jar")
    if (!output.exists()) {
        // Writing to a temp file in the same directory and then moving it means a reader never
        // sees a half-written jar; a failed atomic move falls back to a replacing move only if the
        // output is still absent.
        val temp = Files.createTempFile(versionDir.toPath(), "worker-", ".tmp").toFile()
        try {
            temp.writeBytes(jarBytes)
            runCatching {
                Files.move(
                    temp.toPath(),
                    output.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                )
            }.onFailure { if (!output.exists()) Files.move(temp.toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING) }
        } finally {
            // After a successful move the temp path is gone, so this only cleans up on failure.
            temp.delete()
        }
    }
    return output
}
