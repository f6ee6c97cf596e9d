/*
 * Keeps one provenance record per worker as a pretty-printed JSON sidecar file in a hidden meta
 * folder under the worker library directory. Every public call switches to the injected IO
 * dispatcher. Both write and recordCatalogVersions read the current record first, carry some of
 * its fields into a new record, and then overwrite the file. A sidecar that is missing or fails to
 * read or decode counts as no record. originOf uses the stored origin and otherwise falls back to
 * a vendor-id check.
 */
package com.quameren.desktop.workerplugins.provenance

import com.quameren.desktop.platform.AppPaths
import com.quameren.desktop.workerplugins.identity.WorkerIdResolver
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class WorkerProvenanceStore(
    private val workerLibraryDir: File = AppPaths.getWorkersDir(),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * ignoreUnknownKeys lets sidecars that carry extra fields still decode, and encodeDefaults
     * writes default-valued fields out explicitly.
     */
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private val metaDir: File
        get() = File(workerLibraryDir, META_DIR_NAME)

    /**
     * Ids that canonicalize and sanitize to the same string share one sidecar file.
     */
    private fun sidecarFileFor(pluginId: String): File {
        val canonical = WorkerIdResolver.canonicalPluginId(pluginId)
        val safe = canonical.sanitizeFileName()
        return File(metaDir, "$safe.json")
    }

    suspend fun write(
        pluginId: String,
        origin: WorkerOrigin,
        installedAt: Long,
        installedFrom: String? = null,
    ) = withContext(ioDispatcher) {
        // Only catalogVersions carries over from the old record, and catalogEtag falls back to the
        // constructor default.
        val existing = readRecord(pluginId)
        val record = WorkerProvenanceRecord(
            origin = origin,
            installedAt = installedAt,
            installedFrom = installedFrom,
            catalogVersions = existing?.catalogVersions ?: emptyList(),
        )
        writeRecord(pluginId, record)
    }

    suspend fun recordCatalogVersions(
        pluginId: String,
        versions: List<Int>,
        installedAt: Long,
        installedFrom: String? = null,
    ) = withContext(ioDispatcher) {
        val existing = readRecord(pluginId)
        val updated = WorkerProvenanceRecord(
            origin = WorkerOrigin.CATALOG,
            // Keep the original install time when one was recorded.
            installedAt = if (existing != null && existing.installedAt > 0L) existing.installedAt else installedAt,
            installedFrom = installedFrom ?: existing?.installedFrom,
            catalogEtag = existing?.catalogEtag,
            catalogVersions = ((existing?.catalogVersions ?: emptyList()) + versions).distinct().sorted(),
        )
        writeRecord(pluginId, updated)
    }

    /**
     * Has no dispatcher switch of its own and relies on callers already running inside
     * withContext(ioDispatcher).
     */
    private fun readRecord(pluginId: String): WorkerProvenanceRecord? {
        val file = sidecarFileFor(pluginId)
        if (!file.exists()) return null
        return runCatching {
            val text = file.readText()
            json.decodeFromString(WorkerProvenanceRecord.serializer(), text)
        }.getOrNull()
    }

    /**
     * Creates the meta folder on demand, then replaces the whole sidecar contents.
     */
    private fun writeRecord(pluginId: String, record: WorkerProvenanceRecord) {
        if (!metaDir.exists()) {
            metaDir.mkdirs()
        }
        val file = sidecarFileFor(pluginId)
        val text = json.encodeToString(WorkerProvenanceRecord.serializer(), record)
        file.writeText(text)
    }

    suspend fun read(pluginId: String): WorkerProvenanceRecord? = withContext(ioDispatcher) {
        val file = sidecarFileFor(pluginId)
        if (!file.exists()) return@withContext null
        runCatching {
            json.decodeFromString(WorkerProvenanceRecord.serializer(), file.readText())
        }.getOrNull()
    }

    /**
     * Without a readable record, vendor workers count as CATALOG and all others as LOCAL.
     */
    suspend fun originOf(pluginId: String): WorkerOrigin =
        read(pluginId)?.origin
            ?: if (WorkerIdResolver.isVendorWorker(pluginId)) WorkerOrigin.CATALOG else WorkerOrigin.LOCAL

    /**
     * Removing a worker with no sidecar does nothing.
     */
    suspend fun remove(pluginId: String) = withContext(ioDispatcher) {
        val file = sidecarFileFor(pluginId)
        if (file.exists()) {
            file.delete()
        }
    }

    /**
     * For example, "my plugin/v2" becomes "my-plugin-v2".
     */
    private fun String.sanitizeFileName(): String {
        // Replace runs of characters outside [A-Za-z0-9._-] with '-', trim edge dashes/dots,
        // and fall back to "worker" when nothing is left.
        return replace(Regex("[^A-Za-z0-9._-]+"), "-")
            .trim('-', '.')
            .ifBlank { "worker" }
    }

    companion object {
        const val META_DIR_NAME: String = ".meta"
    }
}
