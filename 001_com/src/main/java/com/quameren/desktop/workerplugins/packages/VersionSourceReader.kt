/*
 * Loads the manifest entry, plugin source text and build script text for one version of an
 * installed worker package, after resolving the id to its canonical form. A missing package or
 * version is raised with error(), so callers get an IllegalStateException rather than a result
 * value.
 */
package com.quameren.desktop.workerplugins.packages

import com.quameren.desktop.workerplugins.identity.WorkerIdResolver
import java.util.zip.ZipFile

/**
 * Read the saved source/build.gradle.kts pair for an existing version. Throws should
 * this worker not be installed at all, or should this worker exist without that version.
 */
internal class VersionSourceReader(
    private val pluginId: String,
    private val manager: WorkerPluginPackageManager,
    private val versionNumber: Int,
) {

    suspend fun read(): WorkerPluginVersionSource {
        val id = WorkerIdResolver.canonicalPluginId(pluginId)
        val packageFile = manager.packageFileFor(id)
        // A missing file and a package with no readable manifest give the same message, so callers
        // cannot tell them apart by text.
        if (packageFile.isFile.not()) {
            error("Worker package not found for $pluginId")
        }
        // Size caps are checked before the manifest or any entry is read.
        manager.requirePackageWithinCaps(packageFile)
        val manifest = manager.readManifest(packageFile) ?: error("Worker package not found for $pluginId")
        val version = manifest.versions.firstOrNull { it.versionNumber == versionNumber }
            ?: error("Worker $pluginId has no v$versionNumber")
        // Both texts come from one open ZipFile, which use closes even when a read throws; the
        // entry paths come from the version's manifest entry.
        ZipFile(packageFile).use { zip ->
            return WorkerPluginVersionSource(
                manifest = manifest,
                version = version,
                pluginCode = with(manager) { zip.readTextEntry(version.sourcePath) },
                buildGradleCode = with(manager) { zip.readTextEntry(version.buildGradlePath) },
            )
        }
    }
}
