/*
 * Merges one built version from a downloaded worker package into the installed package for the
 * same canonical id. merge() first refuses downloads that are oversized, lack a manifest, fail the
 * app-version check, use a non-vendor id or have no built version, and none of these touch the
 * destination. It then reads and rewrites the destination package while holding the manager's
 * packageWriteMutex. Catalog recording and the library-changed signal run only after the lock is
 * released, and only when something was written.
 */
package com.quameren.desktop.workerplugins.packages

import com.quameren.desktop.workerplugins.identity.WorkerIdResolver
import java.io.File
import kotlinx.coroutines.sync.withLock

/**
 * Merge the newest BUILT version out of a same-id downloaded `.iwpkg` into the
 * installed package.
 */
internal class DownloadedVersionMerge(
    private val manager: WorkerPluginPackageManager,
    private val downloadedPackage: File,
) {

    /**
     * Refusals come back as MergeVersionResult.Refused rather than being thrown; only the size
     * check is wrapped in runCatching, so exceptions from the later manager calls still propagate.
     */
    suspend fun merge(): MergeVersionResult {
        // A size-cap failure becomes a refusal with the exception's message, or a fixed text when
        // that message is null.
        runCatching { manager.requirePackageWithinCaps(downloadedPackage) }.getOrElse {
            return MergeVersionResult.Refused(it.message ?: "Downloaded package is too large")
        }

        val downloadedManifest = manager.readManifest(downloadedPackage)
            ?: return MergeVersionResult.Refused("Downloaded package has no manifest")

        // The canonical id, not the raw manifest id, is used for the vendor check, the destination
        // file and every result.
        val id = WorkerIdResolver.canonicalPluginId(downloadedManifest.workerPluginId)

        manager.appVersionRefusal(downloadedManifest)?.let { return MergeVersionResult.Refused(it) }
        if (!manager.isReservedVendorId(id)) {
            return MergeVersionResult.Refused("Refusing to install non-vendor id: $id")
        }
        // Picks the highest-numbered BUILT version; for example, versions 1 and 3 BUILT plus
        // version 4 in another status yields 3.
        val incomingVersion = downloadedManifest.versions
            .filter { it.status == WorkerPluginVersionStatus.BUILT }
            .maxByOrNull { it.versionNumber }
            ?: return MergeVersionResult.Refused("Downloaded package has no built version")

        val destination = manager.packageFileFor(id)
        // Reading the existing manifest and rewriting the package share one lock, so concurrent
        // merges using this mutex cannot both see the version as absent and both write.
        val result = manager.packageWriteMutex.withLock {
            val existingManifest = manager.readManifest(destination)
            val existing = existingManifest?.versions?.firstOrNull { it.versionNumber == incomingVersion.versionNumber }
            // Drift is detected only when both hashes are present; if either schemaHash is null, a
            // matching version number counts as AlreadyInstalled.
            if (existing != null) {
                // Same version number already installed: differing schema hashes are refused,
                // otherwise nothing is rewritten.
                return@withLock if (existing.schemaHash != null && incomingVersion.schemaHash != null &&
                    existing.schemaHash != incomingVersion.schemaHash
                ) {
                    MergeVersionResult.Refused(
                        "v${incomingVersion.versionNumber} of $id is already installed with different content (hash drift)"
                    )
                } else {
                    MergeVersionResult.AlreadyInstalled(
                        pluginId = id,
                        versionNumber = incomingVersion.versionNumber,
                    )
                }
            }

            val now = System.currentTimeMillis()
            if (existingManifest == null) {
                // Nothing's installed by this id yet — adopt the downloaded manifest under the canonical id.
                val manifest = downloadedManifest.copy(
                    workerPluginId = id,
                    updatedAt = now,
                )
                // On first install every downloaded entry except manifest.json is copied, and the
                // manifest is replaced by a copy re-encoded with the canonical id and current
                // time.
                val entries = manager.extractFileEntries(downloadedPackage) { path ->
                    path != "manifest.json"
                }
                manager.rewritePackageLocked(destination, entries + (
                    "manifest.json" to
                        manager.json.encodeToString(WorkerPluginPackageManifest.serializer(), manifest).toByteArray(Charsets.UTF_8)
                    ))
            } else {
                val versionRoot = manager.versionDir(incomingVersion.versionNumber)
                // For an existing package only files under this version's directory are taken from
                // the download, and the version is upserted into the installed manifest along with
                // the downloaded display name.
                val entries = manager.extractFileEntries(downloadedPackage) { it.startsWith("$versionRoot/") }
                val manifest = with(manager) {
                    existingManifest.upsertVersion(
                        info = incomingVersion,
                        newDisplayName = downloadedManifest.displayName,
                        updatedAt = now,
                    )
                }
                manager.rewritePackageLocked(destination, entries + (
                    "manifest.json" to
                        manager.json.encodeToString(WorkerPluginPackageManifest.serializer(), manifest).toByteArray(Charsets.UTF_8)
                    ))
            }
            MergeVersionResult.Installed(id, incomingVersion.versionNumber, wasUpdate = existingManifest != null)
        }

        // Refused and AlreadyInstalled results skip catalog recording and the change signal, and
        // both of those calls run outside the lock.
        if (result is MergeVersionResult.Installed) {
            manager.recordCatalogVersionsQuietly(id, listOf(incomingVersion.versionNumber))
            manager.signalLibraryChanged()
        }
        return result
    }
}
