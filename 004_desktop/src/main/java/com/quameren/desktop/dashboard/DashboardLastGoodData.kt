/*
 * Keeps one on-disk copy per dashboard and profile of the last bundle that loaded, and rebuilds a
 * cached bundle from it when a refresh fails. save writes the data files, the catalog and a Meta
 * record into a temporary directory, then swaps that directory in for the stored one. load reads
 * Meta back and checks its format, identity, file sizes and digests before returning a bundle
 * whose catalog is rewritten to report CACHED freshness with a notice. The identity combines the
 * revision with a digest of non-secret parameter values, so a stored copy made under other
 * parameters is never returned.
 */
package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.DataAsOf
import com.quameren.dashboard.sdk.FreshnessStatus
import com.quameren.desktop.core.AppPaths
import com.quameren.desktop.datastore.DatastoreRevisions
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/** Persists the last dashboard data that loaded, so it can be shown when a refresh fails. */
internal class DashboardLastGoodData(
    dashboardId: String,
    profile: String,
    baseDir: File = AppPaths.dataRoot(),
    private val locale: Locale = Locale.getDefault(),
    private val zone: ZoneId = ZoneId.systemDefault(),
) {
    private val dataRoot = File(baseDir, "dashboard-last-good-data")
    val datasetDir: File =
        File(dataRoot, DashboardStore.keyOf("$dashboardId\u001f$profile").take(KEY_LENGTH))

    /**
     * Record written as meta.json; files maps each dataset id to the digest of its bytes, and load
     * accepts only format 1.
     */
    @Serializable
    data class Meta(
        val format: Int = 1,
        val identity: String,
        val createdAt: Long,
        val dataAsOf: Long? = null,
        val freshness: String,
        val dataRevision: Long? = null,
        val schemaRevision: Long? = null,
        val catalogSha256: String,
        val files: Map<String, String>,
        val links: List<String> = emptyList(),
    )

    @Synchronized
    fun save(bundle: DashboardBundle, parameterDigest: String) {
        // Bundles that already carry a prebuilt bundle or datasets, or that exceed MAX_DATA_BYTES
        // (16 MiB), are not stored, and any earlier copy stays untouched.
        if (bundle.hasPrebuiltBundle || bundle.datasets.isNotEmpty() ||
            bundle.byteSize() > MAX_DATA_BYTES
        ) {
            return
        }
        // Every failure inside is logged and swallowed, so save never throws to its caller.
        runCatching {
            val identity = identityHash(bundle.revision, parameterDigest)
            val existing = readMeta()
            val incomingRevision = bundle.declaration?.dataRevision
            // A rewrite is skipped only when identity and a non-null data revision both match; a
            // bundle without a declared data revision is always written again.
            if (existing?.identity == identity && incomingRevision != null &&
                existing.dataRevision == incomingRevision
            ) {
                return
            }
            dataRoot.mkdirs()
            // Creating the temporary directory inside dataRoot keeps it on the same file system as
            // datasetDir, which the ATOMIC_MOVE in replaceDatasetDir relies on.
            val temp = Files.createTempDirectory(dataRoot.toPath(), "${datasetDir.name}.tmp-").toFile()
            try {
                val datas = bundle.allFiles()
                datas.forEach { (id, bytes) -> File(temp, dataFileName(id)).writeBytes(bytes) }
                val catalog = bundle.json
                File(temp, "catalog.json").writeBytes(catalog)
                val meta = Meta(
                    identity = identity,
                    createdAt = bundle.generatedAt.toEpochMilli(),
                    dataAsOf = (bundle.dataAsOf as? DataAsOf.Known)?.instant?.toEpochMilli(),
                    freshness = bundle.freshness.name,
                    dataRevision = bundle.declaration?.dataRevision,
                    schemaRevision = bundle.declaration?.schemaRevision,
                    catalogSha256 = DashboardStore.digestOf(catalog),
                    files = datas.mapValues { (_, bytes) -> DashboardStore.digestOf(bytes) },
                    links = bundle.externalLinkHosts.sorted(),
                )
                File(temp, "meta.json").writeText(json.encodeToString(meta))
                replaceDatasetDir(temp)
            } catch (throwable: Throwable) {
                // The partial temporary directory is removed and the error rethrown to the
                // onFailure logger.
                temp.deleteRecursively()
                throw throwable
            }
            temp.deleteRecursively()
        }.onFailure { throwable ->
            logger.warn(throwable) { "Last good dashboard data could not be saved" }
        }
    }

    @Synchronized
    fun load(
        revision: String,
        parameterDigest: String,
        dashboardId: String,
        reason: String,
    ): DashboardBundle? = runCatching {
        // Any missing file, wrong format, identity mismatch, oversized file or digest mismatch
        // yields null instead of a partial bundle.
        val meta = readMeta() ?: return@runCatching null
        if (meta.format != 1 || meta.identity != identityHash(revision, parameterDigest)) return@runCatching null
        val catalog = readLimitedBytes(File(datasetDir, "catalog.json")) ?: return@runCatching null
        if (DashboardStore.digestOf(catalog) != meta.catalogSha256) return@runCatching null
        // The running total covers the catalog plus every data file, e.g. a 10 MiB catalog and a 7
        // MiB file give 17 MiB, above the 16 MiB limit, so load returns null.
        var total = catalog.size.toLong()
        val datas = LinkedHashMap<String, ByteArray>()
        for ((id, hash) in meta.files) {
            // The id is checked before it becomes part of a file name; a mismatch throws and ends
            // as a logged null.
            require(idPattern.matches(id)) { "Invalid stored dataset id." }
            val bytes = readLimitedBytes(File(datasetDir, dataFileName(id))) ?: return@runCatching null
            total += bytes.size.toLong()
            if (total > MAX_DATA_BYTES || DashboardStore.digestOf(bytes) != hash) {
                return@runCatching null
            }
            datas[id] = bytes
        }
        val generatedAt = Instant.ofEpochMilli(meta.createdAt)
        val notice = "The dashboard data could not refresh (${reason.take(200)}). " +
            "Showing the last data that loaded, from ${dateFormatter().format(generatedAt)}."
        val catalogObject = Json.parseToJsonElement(String(catalog, Charsets.UTF_8)).jsonObject
        // Map addition lets these four keys replace whatever the stored catalog held under the
        // same names.
        val rewritten = JsonObject(
            catalogObject + mapOf(
                "bundle" to JsonPrimitive(dashboardId),
                "freshness" to JsonPrimitive("CACHED"),
                "notices" to JsonArray(listOf(JsonPrimitive(notice))),
                "unavailable" to JsonArray(emptyList()),
            ),
        )
        DashboardBundle(
            dashboardId = dashboardId,
            generatedAt = generatedAt,
            revision = revision,
            declaration = meta.dataRevision?.let {
                // A stored data revision without a schema revision gets schema revision 0.
                DatastoreRevisions(it, meta.schemaRevision ?: 0, true)
            },
            dataAsOf = meta.dataAsOf?.let { DataAsOf.Known(Instant.ofEpochMilli(it)) } ?: DataAsOf.Unknown,
            freshness = FreshnessStatus.CACHED,
            assets = emptyList(),
            datasets = emptyList(),
            diagnostics = emptyList(),
            durationMillis = 0,
            notices = listOf(notice),
            externalLinkHosts = meta.links.toSet(),
            prebuiltBundle = rewritten.toString().toByteArray(Charsets.UTF_8),
            extraFiles = datas,
        )
    }.getOrElse { throwable ->
        logger.warn(throwable) { "Last good dashboard data could not be read" }
        null
    }

    @Synchronized
    fun clear() {
        datasetDir.deleteRecursively()
    }

    private fun metaFile(): File = File(datasetDir, "meta.json")

    private fun readMeta(): Meta? {
        val file = metaFile()
        // Meta files over 4 MiB or that fail to decode are treated as no stored copy.
        if (!file.isFile || file.length() > 4 * 1024 * 1024L) return null
        return runCatching { json.decodeFromString<Meta>(file.readText()) }.getOrNull()
    }

    /**
     * The current directory is moved aside first so the target path is free for the temporary
     * directory; the backup is deleted only after the new directory is in place.
     */
    private fun replaceDatasetDir(temp: File) {
        val backup = File(dataRoot, "${datasetDir.name}.old")
        backup.deleteRecursively()
        if (datasetDir.exists()) Files.move(datasetDir.toPath(), backup.toPath(), StandardCopyOption.ATOMIC_MOVE)
        Files.move(temp.toPath(), datasetDir.toPath(), StandardCopyOption.ATOMIC_MOVE)
        backup.deleteRecursively()
    }

    /**
     * The length check happens before reading, so oversized files are never loaded into memory.
     */
    private fun readLimitedBytes(file: File): ByteArray? =
        if (file.isFile && file.length() <= MAX_DATA_BYTES) file.readBytes() else null

    /**
     * Medium date style with short time style, rendered in the configured locale and time zone.
     */
    private fun dateFormatter(): DateTimeFormatter = DateTimeFormatter.ofLocalizedDateTime(
        FormatStyle.MEDIUM,
        FormatStyle.SHORT,
    ).withLocale(locale).withZone(zone)

    companion object {
        private const val KEY_LENGTH = 24
        private const val MAX_DATA_BYTES = 16L * 1024 * 1024
        // Ids are 1 to 64 characters of lowercase letters, digits and hyphens, not starting with a
        // hyphen.
        private val idPattern = Regex("[a-z0-9][a-z0-9-]{0,63}")
        // ignoreUnknownKeys lets meta.json carry extra fields; encodeDefaults makes format and
        // other defaulted fields appear in the written file.
        private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

        // Secret parameters are left out; each remaining one contributes a "name=value" line, with
        // a missing value written as empty, e.g. "region=\nlimit=10".
        fun parameterDigest(
            manifest: DashboardTrustedManifest,
            value: (String) -> String?,
        ): String = DashboardStore.keyOf(
            manifest.parameters
                .filterNot { it.secret }
                .joinToString("\n") { "${it.propertyName}=${value(it.propertyName).orEmpty()}" },
        )

        // Both save and load derive identity here, so any change in revision or parameter digest
        // makes an earlier copy unreadable.
        fun identityHash(revision: String, parameterDigest: String): String =
            DashboardStore.keyOf("$revision\u001f2\u001f$parameterDigest")

        private fun dataFileName(id: String): String = "data-$id.json"
    }
}
