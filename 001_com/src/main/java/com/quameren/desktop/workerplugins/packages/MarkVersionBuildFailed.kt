package com.quameren.desktop.workerplugins.packages

import com.quameren.desktop.workerplugins.identity.WorkerIdResolver
import kotlin.text.Charsets

/**
 * Persists a build failure: the version becomes [WorkerPluginVersionStatus.BUILD_FAILED] with
 * its output log stored under the version dir.
 */
internal suspend fun WorkerPluginPackageManager.markVersionBuildFailed(
    pluginId: String,
    versionNumber: Int,
    buildLog: String,
): WorkerPluginVersionInfo? {
    val workerId = WorkerIdResolver.canonicalPluginId(pluginId)
    val source = packageFileFor(workerId)
    // Returns null without writing when no package exists for this id or it lacks the version.
    val manifest = readManifest(source) ?: return null
    val existing = manifest.versions.firstOrNull { it.versionNumber == versionNumber } ?: return null
    val now = System.currentTimeMillis()
    val buildLogPath = "${versionDir(versionNumber)}/build-log.txt"
    val updatedVersion =
        existing.copy(status = WorkerPluginVersionStatus.BUILD_FAILED, buildLogPath = buildLogPath)
    // Only the matching version entry is replaced, the others keep their order, and updatedAt
    // moves to now.
    val updatedManifest =
        manifest.copy(
            updatedAt = now,
            versions =
                manifest.versions.map { if (it.versionNumber == versionNumber) updatedVersion else it },
        )
    rewritePackage(
        packageFile = source,
        entries =
            mapOf(
                "manifest.json" to
                    json.encodeToString(WorkerPluginPackageManifest.serializer(), updatedManifest)
                        .toByteArray(Charsets.UTF_8),
                buildLogPath to buildLog.toByteArray(Charsets.UTF_8),
            ),
    )
    // Listeners are signalled only after the rewrite returns.
    signalLibraryChanged()
    return updatedVersion
}
