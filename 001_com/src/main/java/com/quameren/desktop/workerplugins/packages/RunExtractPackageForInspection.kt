/*
 * Unpacks every entry of a worker's package archive into a per-worker inspection directory and
 * returns that directory. Any earlier extraction is deleted first, so the result holds only this
 * package's contents.
 */
package com.quameren.desktop.workerplugins.packages

import com.quameren.desktop.workerplugins.identity.WorkerIdResolver
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipFile

internal suspend fun WorkerPluginPackageManager.runExtractPackageForInspection(pluginId: String): File {
    val cleanId = WorkerIdResolver.canonicalPluginId(pluginId)
    val info = getPackage(pluginId) ?: throw IllegalStateException("Worker package not found for $pluginId")
    val packageFile = info.packageFile
    requirePackageWithinCaps(packageFile)
    val root = File(inspectionDir, sanitizeFileName(cleanId))
    if (root.exists()) root.deleteRecursively()
    root.mkdirs()
    val canonicalRoot = root.canonicalFile
    ZipFile(packageFile).use { zip ->
        zip.entries().asSequence().forEach { entry ->
            val out = File(root, entry.name).canonicalFile
            // Each entry name is resolved to a canonical path that must stay under the canonical
            // root, so a name such as "../x" fails with IllegalArgumentException before anything
            // is written.
            require(out.toPath().startsWith(canonicalRoot.toPath())) { "Unsafe package entry path: ${entry.name}" }
            if (entry.isDirectory) {
                out.mkdirs()
            } else {
                out.parentFile?.mkdirs()
                zip.getInputStream(entry).use { input ->
                    FileOutputStream(out).use { output ->
                        input.copyToCapped(output, 157_286_400L)
                    }
                }
            }
        }
    }
    return root
}
