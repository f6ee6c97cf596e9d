package com.quameren.desktop.workerplugins.packages

import com.quameren.desktop.compat.CompatibilityChecker
import com.quameren.desktop.ui.screens.workerdesigner.BuildPipelineUtils
import java.io.ByteArrayInputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import kotlinx.serialization.json.Json

class WorkerPluginPackageManager(
    private val appVersion: String,
    internal val json: Json,
) {
    companion object {
        internal const val PLUGIN_MANIFEST_JSON = "manifest.json"
        internal const val LATEST_VERSION_DIR = "v-latest"
        /**
         * 250 MiB, i.e. 262,144,000 bytes; the decompressed cap below is 157,286,400 bytes per
         * entry.
         */
        internal const val MAX_PACKAGE_BYTES = 250L * 1024 * 1024
        internal const val MAX_DECOMPRESSED_BYTES = 150L * 1024 * 1024
        internal const val MAX_ZIP_ENTRIES = 2_000
    }

    /**
     * Adds versions the bundled copy has and this workspace hasn't seen,
     * repacking the existing archive around the same plugin id. Returns the
     * merged manifest, or null when the bundle adds nothing.
     */
    private suspend fun mergeBundledIntoExisting(
        file: File,
        existing: WorkerPluginPackageManifest,
        bundled: WorkerPluginPackageManifest,
        workerPluginId: String,
        bundledBytes: ByteArray,
    ): WorkerPluginPackageManifest? {
        // Only versions strictly above the existing latest count as new; a bundled version at or
        // below it is never added to the list, even if the existing manifest lacks it.
        val newVersions = bundled.versions
            .filter { it.versionNumber > existing.latestVersion }
        val formatBehind = existing.packageFormatVersion < bundled.packageFormatVersion
        // A newer package format alone still forces a repack, even with no new versions.
        if (newVersions.isEmpty() && !formatBehind) return null
        val existingEntryNames = buildSet {
            ZipFile(file).use { zf ->
                val entries = zf.entries()
                while (entries.hasMoreElements()) {
                    val entry = entries.nextElement()
                    if (!entry.isDirectory) add(entry.name)
                }
            }
        }
        // The trailing slash keeps one version's prefix from matching another version whose
        // directory name merely starts with it.
        val newVersionDirs = newVersions.map { "${versionDir(it.versionNumber)}/" }
        val additions = extractFileEntries(bundledBytes) { name ->
            if (name == PLUGIN_MANIFEST_JSON) return@extractFileEntries false
            // A name missing from the existing archive is always taken, whatever directory it sits
            // in, so older version dirs can still gain files they never had.
            if (name !in existingEntryNames) return@extractFileEntries true
            // Existing versions are immutable; only brand-new version dirs
            // may pull entries in, and v-latest must stay in sync.
            name == LATEST_VERSION_DIR || name.startsWith("$LATEST_VERSION_DIR/") ||
                newVersionDirs.any { name.startsWith(it) }
        }
        // A format-newer or version-newer bundle's manifest is the base,
        // otherwise the existing one; only versions after the existing
        // latest are added to its version list.
        val manifest = if (formatBehind || bundled.latestVersion > existing.latestVersion) {
            bundled
        } else {
            existing
        }.copy(
            workerPluginId = workerPluginId,
            createdAt = existing.createdAt,
            updatedAt = System.currentTimeMillis(),
            latestVersion = maxOf(existing.latestVersion, bundled.latestVersion),
            versions = (existing.versions + newVersions).sortedBy { it.versionNumber },
        )
        val merged = additions +
            (PLUGIN_MANIFEST_JSON to json.encodeToString(WorkerPluginPackageManifest.serializer(), manifest).toByteArray())
        rewritePackage(file, merged)
        return manifest
    }

    // Archive surgery: entries are read fully into memory, bounded by the size caps.

    private fun extractFileEntries(
        bytes: ByteArray,
        filter: (String) -> Boolean,
    ): Map<String, ByteArray> {
        // Checked before inflating anything, on the compressed size.
        if (bytes.size > MAX_PACKAGE_BYTES) {
            throw IllegalArgumentException("Worker package is ${bytes.size} bytes; the limit is $MAX_PACKAGE_BYTES.")
        }
        val out = mutableMapOf<String, ByteArray>()
        var entryCount = 0
        ZipInputStream(ByteArrayInputStream(bytes)).use { zis ->
            while (true) {
                val entry = zis.nextEntry ?: break
                if (!entry.isDirectory && filter(entry.name)) {
                    // Only entries that pass the filter count toward MAX_ZIP_ENTRIES; directories
                    // and filtered-out names do not.
                    entryCount += 1
                    if (entryCount > MAX_ZIP_ENTRIES) {
                        throw IllegalArgumentException("Worker package has more than $MAX_ZIP_ENTRIES entries.")
                    }
                    // Each entry is capped on its own at MAX_DECOMPRESSED_BYTES.
                    out[entry.name] = zis.readBytesCapped(MAX_DECOMPRESSED_BYTES)
                }
                // Skips any unread data of a filtered-out entry before moving to the next.
                zis.closeEntry()
            }
        }
        return out
    }

    private fun extractFileEntries(
        file: File,
        filter: (String) -> Boolean,
    ): Map<String, ByteArray> {
        requirePackageWithinCaps(file)
        val out = mutableMapOf<String, ByteArray>()
        ZipFile(file).use { zf ->
            val entries = zf.entries()
            while (entries.hasMoreElements()) {
                val entry = entries.nextElement()
                if (!entry.isDirectory && filter(entry.name)) {
                    out[entry.name] = zf.readBytesEntry(entry)
                }
            }
        }
        return out
    }

    /**
     * Puts a version into a manifest: replaces any same-numbered entry,
     * re-sorts, and recomputes latestVersion. A non-blank [newDisplayName]
     * and any non-blank field of [descriptor] become the package's new value.
     */
    internal fun WorkerPluginPackageManifest.upsertVersion(
        info: WorkerPluginVersionInfo,
        newDisplayName: String,
        updatedAt: Long,
        descriptor: BuildPipelineUtils.PluginDescriptor = BuildPipelineUtils.PluginDescriptor(),
    ): WorkerPluginPackageManifest {
        val versions = (this.versions.filterNot { it.versionNumber == info.versionNumber } + info)
            .sortedBy { it.versionNumber }
        // Upserting a lower version number leaves latestVersion unchanged.
        return copy(
            displayName = newDisplayName.ifBlank { this.displayName },
            description = descriptor.description.ifBlank { this.description },
            category = descriptor.category.ifBlank { this.category },
            icon = descriptor.icon.ifBlank { this.icon },
            color = descriptor.color.ifBlank { this.color },
            updatedAt = updatedAt,
            latestVersion = maxOf(this.latestVersion, info.versionNumber),
            versions = versions,
        )
    }

    /**
     * The label falls back to the plugin id when the display name is blank.
     */
    internal fun appVersionRefusal(manifest: WorkerPluginPackageManifest): String? =
        CompatibilityChecker.check(
            manifest.minAppVersion,
            appVersion,
            "Worker \"${manifest.displayName.ifBlank { manifest.workerPluginId }}\"",
        )

    // Archive primitives. Entries are read into memory, bounded by the size caps.

    private fun readManifest(file: File): WorkerPluginPackageManifest? {
        if (!file.exists() || !file.isFile) return null
        // Any failure, such as a corrupt archive, bad JSON or an over-cap entry, yields null
        // instead of throwing.
        return runCatching {
            ZipFile(file).use { zf ->
                val entry = zf.getEntry(PLUGIN_MANIFEST_JSON) ?: return null
                val text = zf.readTextEntry(entry)
                json.decodeFromString(WorkerPluginPackageManifest.serializer(), text)
            }
        }.getOrNull()
    }

    private fun readManifest(bytes: ByteArray): WorkerPluginPackageManifest? = runCatching {
        ZipInputStream(ByteArrayInputStream(bytes)).use { zis ->
            var manifest: WorkerPluginPackageManifest? = null
            while (true) {
                val entry = zis.nextEntry ?: break
                if (!entry.isDirectory && entry.name == PLUGIN_MANIFEST_JSON) {
                    val text = zis.readBytesCapped(MAX_DECOMPRESSED_BYTES).decodeToString()
                    manifest = json.decodeFromString(WorkerPluginPackageManifest.serializer(), text)
                    // Only the first manifest entry is read; later duplicates are ignored, unlike
                    // extraction, where a later duplicate name overwrites the earlier one.
                    break
                }
                zis.closeEntry()
            }
            manifest
        }
    }.getOrNull()

    private fun ZipFile.readTextEntry(name: String): String {
        val entry = getEntry(name) ?: error("Package is missing $name")
        return readTextEntry(entry)
    }

    private fun ZipFile.readTextEntry(entry: ZipEntry): String = readBytesEntry(entry).decodeToString()

    private fun ZipFile.readBytesEntry(entry: ZipEntry): ByteArray {
        // A negative size means unknown; the capped read still bounds it.
        if (entry.size > MAX_DECOMPRESSED_BYTES && entry.size >= 0) {
            throw IllegalArgumentException("Package entry ${entry.name} is ${entry.size} bytes; the limit is $MAX_DECOMPRESSED_BYTES.")
        }
        // The declared size can be absent or wrong, so the read is capped regardless.
        getInputStream(entry).use { stream ->
            return stream.readBytesCapped(MAX_DECOMPRESSED_BYTES)
        }
    }

}
