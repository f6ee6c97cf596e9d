package com.quameren.desktop.domain.usecases.builder

import com.quameren.workerplugin.sdk.domain.ArtifactFormat
import java.io.File
import java.util.Locale

/**
 * ArtifactFormatResolver provides artifact format resolution and compatibility checking.
 * It bridges runtime file types (File objects) with format definitions (ArtifactFormat).
 *
 * Design:
 * - Maps MIME types to file extensions
 * - Resolves appropriate ArtifactFormat for a given file based on its extension
 * - Performs compatibility checks between source and target formats
 *
 */
object ArtifactFormatResolver {

    /**
     * Determines whether the formats of a source port are compatible with the formats of a target port.
     */
    fun checkCompatibility(
        sourceFormats: List<ArtifactFormat>,
        targetFormats: List<ArtifactFormat>
    ): PortCompatibility {
        // An empty list on either side is treated as a single ArtifactFormat.any() entry, so an
        // unconstrained port is never reported as incompatible for having no formats.
        val sources = sourceFormats.ifEmpty { listOf(ArtifactFormat.any()) }
        val targets = targetFormats.ifEmpty { listOf(ArtifactFormat.any()) }

        // If either side is a wildcard, treat as compatible.
        if (targets.any { it.isWildcardFormat() }) {
            return PortCompatibility.COMPATIBLE
        }
        if (sources.any { it.isWildcardFormat() }) {
            return PortCompatibility.COMPATIBLE
        }

        // Direct MIME match (including wildcard subtypes).
        if (sources.any { src -> targets.any { tgt -> src.id.mimeTypeMatches(tgt.id) } }) {
            return PortCompatibility.COMPATIBLE
        }

        // Extension overlap for manual formats.
        val sourceExts = sources.collectExtensions()
        val targetExts = targets.collectExtensions()
        // Overlap is checked only when both sides imply at least one extension. A side that
        // implies none falls through to the unknown checks.
        if (sourceExts.isNotEmpty() && targetExts.isNotEmpty()) {
            if (sourceExts.any { it in targetExts }) {
                return PortCompatibility.COMPATIBLE
            }
        }

        // If any source format or every target format is unknown, report unknown instead of incompatible.
        if (sources.any { it.isUnknownFormat() }) {
            // One unknown source format is enough to report UNKNOWN.
            return PortCompatibility.UNKNOWN
        }
        // Targets report UNKNOWN only when every target is unknown, so one known target still
        // allows INCOMPATIBLE.
        if (targets.all { it.isUnknownFormat() }) {
            return PortCompatibility.UNKNOWN
        }

        // Reached only when both sides have recognisable formats and neither MIME types nor
        // extensions overlap.
        return PortCompatibility.INCOMPATIBLE
    }

    /**
     * Returns lowercase file extensions implied by a list of formats.
     */
    fun List<ArtifactFormat>.collectExtensions(): Set<String> {
        // Declared extensions are merged with those implied by the MIME id. For example, " .JSON"
        // and "application/json" both reduce to "json".
        val ext = flatMap { format ->
            format.extensions + extensionsForMimeType(format.id)
        }
        return ext.map { it.trim().removePrefix(".").lowercase() }
            .filter { it.isNotEmpty() }
            .toSet()
    }

    /**
     * Checks if a file is compatible with any of the accepted formats.
     *
     * @receiver The file to check
     * @param formats The list of accepted formats
     * @return True if formats is empty, contains a wildcard, implies no extensions,
     * or the file's extension is among the implied extensions
     */
    fun File.acceptsFile(formats: List<ArtifactFormat>): Boolean {
        if (formats.isEmpty()) return true

        // Check for wildcard acceptance
        if (formats.any { it.isWildcardFormat() }) return true

        // Get file extension and check against accepted formats
        val fileExt = formats.collectExtensions()
        // If the formats imply no extensions, any file is accepted.
        if (fileExt.isNotEmpty()) {
            // A file with no extension gives "". Blanks are filtered from the set, so such a file
            // is rejected whenever extensions exist.
            val ext = this.extension.lowercase(Locale.ROOT)
            if (ext !in fileExt) return false
        }
        return true
    }

    /**
     * Resolves the artifact format for a specific file from a list of accepted formats.
     *
     * Matching strategy:
     * 1. If formats contain a wildcard, return that format
     * 2. Check if any format explicitly declares this extension
     * 3. Check if any format's MIME type implies this extension
     *
     * @receiver The file to resolve a format for
     * @param formats The list of accepted formats
     * @return The matching ArtifactFormat, or null if no match found
     */
    fun File.findFormatForFile(formats: List<ArtifactFormat>): ArtifactFormat? {
        // Unlike acceptsFile, an empty list yields no format rather than acceptance.
        if (formats.isEmpty()) return null

        // If any format is wildcard, match/pass-through with the wildcard as the declared type
        formats.firstOrNull { it.isWildcardFormat() }?.let { return it }

        // Find format by explicit extension declaration
        val fileExt = this.extension.lowercase(Locale.ROOT)
        // Explicitly declared extensions take priority over MIME-inferred ones. Within each pass,
        // the first format in list order wins.
        formats.find { format ->
            format.extensions.any { ext ->
                ext.trim().removePrefix(".").lowercase() == fileExt
            }
        }?.let { return it }

        // Match by inferred extensions from MIME type
        return formats.firstOrNull { format ->
            extensionsForMimeType(format.id).any { it.lowercase() == fileExt }
        }
    }

    /**
     * Comprehensive mapping of MIME types to file extensions.
     * Covers common data formats used in the application.
     */
    fun extensionsForMimeType(mimeType: String): List<String> {
        // Aliases are folded first, so "image/jpg" yields ["jpg", "jpeg"].
        val normalized = mimeType.normalizeMimeType()
        return when (normalized) {
            "application/json" -> listOf("json")
            "text/plain" -> listOf("txt")
            "text/csv" -> listOf("csv")
            "text/tab-separated-values" -> listOf("tsv")
            "application/x-ndjson" -> listOf("jsonl", "ndjson")
            "application/xml" -> listOf("xml")
            "text/xml" -> listOf("xml")

            // Database formats
            "application/x-sqlite3" -> listOf("sqlite", "sqlite3", "db")
            "application/vnd.sqlite3" -> listOf("sqlite", "sqlite3", "db")
            "application/sqlite3" -> listOf("sqlite", "sqlite3", "db")
            "application/x-duckdb" -> listOf("duckdb")
            "application/vnd.duckdb" -> listOf("duckdb")
            "application/sql" -> listOf("sql")
            "text/x-sql" -> listOf("sql")

            // Columnar/analytical formats
            "application/x-parquet" -> listOf("parquet")
            "application/vnd.apache.parquet" -> listOf("parquet")
            "application/vnd.apache.avro" -> listOf("avro")
            "application/vnd.apache.orc" -> listOf("orc")
            "application/x-feather" -> listOf("arrow", "feather")
            "application/vnd.apache.arrow.file" -> listOf("arrow", "feather")

            // Image formats
            "image/png" -> listOf("png")
            "image/jpeg" -> listOf("jpg", "jpeg")
            "image/webp" -> listOf("webp")
            "image/gif" -> listOf("gif")
            "image/bmp" -> listOf("bmp")
            "image/tiff" -> listOf("tif", "tiff")
            "image/svg+xml" -> listOf("svg")
            "image/heic" -> listOf("heic", "heif")
            "image/heif" -> listOf("heic", "heif")

            // Document formats
            "application/pdf" -> listOf("pdf")
            "text/markdown" -> listOf("md", "markdown")
            "text/html" -> listOf("html", "htm")

            // Archive formats
            "application/zip" -> listOf("zip")
            "application/gzip" -> listOf("gz")
            "application/x-tar" -> listOf("tar")

            // Image wildcard
            "image/*" -> listOf("png", "jpg", "jpeg", "webp", "gif", "tif", "tiff", "bmp", "svg", "heic", "heif")

            // For raw extensions, return them without the leading dot
            else -> if (mimeType.startsWith(".")) {
                // The raw id is tested here, not the normalized one. ".CSV" gives ["CSV"], and
                // callers lowercase it.
                listOf(mimeType.removePrefix("."))
            } else if (mimeType.normalizeMimeType().endsWith("+json")) {
                // A structured-syntax suffix maps to its base format, e.g. "application/ld+json"
                // gives ["json"].
                listOf("json")
            } else if (mimeType.normalizeMimeType().endsWith("+xml")) {
                listOf("xml")
            } else {
                // Unrecognised types yield nothing, and isUnknownFormat depends on this.
                emptyList()
            }
        }
    }

    /**
     * A format is unknown when nothing about it can be compared: no wildcard, no extensions, no
     * raw ".ext" id and no "*". "application/octet-stream" is one example.
     */
    fun ArtifactFormat.isUnknownFormat(): Boolean {
        val id = id.normalizeMimeType()
        return !isWildcardFormat() &&
                extensions.isEmpty() &&
                extensionsForMimeType(this.id).isEmpty() &&
                !this.id.startsWith(".") &&
                !id.containsWildcard()
    }

    private fun ArtifactFormat.isWildcardFormat(): Boolean {
        val id = id.normalizeMimeType()
        return id == "*/*" || this.id.trim() == "*"
    }

    private fun String.mimeTypeMatches(pattern: String): Boolean {
        val candidate = normalizeMimeType()
        val target = pattern.normalizeMimeType()
        if (candidate == target) return true
        if (target == "*/*" || target == "*") return true
        if (candidate == "*/*" || candidate == "*") return true

        val targetParts = target.split("/", limit = 2)
        val candidateParts = candidate.split("/", limit = 2)
        // Ids without a slash, such as raw extensions, match only by exact equality.
        if (targetParts.size != 2 || candidateParts.size != 2) return false

        val (targetType, targetSub) = targetParts
        val (candidateType, candidateSub) = candidateParts
        if (targetType != candidateType && targetType != "*") return false
        if (targetSub == "*") return true
        if (targetSub.startsWith("*+")) {
            return candidateSub.endsWith(targetSub.removePrefix("*"))
        }
        return false
    }

    private fun String.containsWildcard(): Boolean = this.contains("*")

    /**
     * Trims, lowercases and folds aliases, e.g. " Text/JSON" becomes "application/json", so
     * equality checks and the extension table see one spelling.
     */
    private fun String.normalizeMimeType(): String {
        val raw = trim().lowercase()
        return when (raw) {
            "application/jsonl" -> "application/x-ndjson"
            "application/sqlite" -> "application/vnd.sqlite3"
            "application/x-sqlite" -> "application/vnd.sqlite3"
            "image/jpg" -> "image/jpeg"
            "text/x-markdown" -> "text/markdown"
            "text/json" -> "application/json"
            else -> raw
        }
    }

}
