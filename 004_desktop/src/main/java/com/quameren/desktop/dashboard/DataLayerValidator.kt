package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.PublicationColumnType
import com.quameren.dashboard.sdk.PublicationRules
import java.io.File
import java.nio.ByteBuffer
import java.time.Instant
import kotlin.math.abs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Validates the data layer (`data/`) of a publication bundle. */
object DataLayerValidator {
    // Hard resource caps of the data layer.
    private const val maxFileMegabytes = 8
    /**
     * Both megabyte caps are turned into bytes with 1024L * 1024L, so the total cap is 16,777,216
     * bytes and the per-file cap is 8,388,608 bytes.
     */
    private const val maxTotalMegabytes = 16
    private const val maxCatalogDatasets = 20
    private const val maxDatasetRows = 10_000
    private const val maxDatasetColumns = 64
    private const val maxDatasetTitleLength = 120
    private const val maxDatasetDescriptionLength = 1000
    private const val maxColumnDescriptionLength = 500
    private const val maxColumnUnitLength = 32
    private const val maxRowIdLength = 200
    private const val maxRouteLength = 4096
    /**
     * Inclusive magnitude bound for INTEGER column values; checkValueType rejects anything above
     * it or below its negative.
     */
    private const val ctrlMaxInteger = 9_007_199_254_740_991L

    /**
     * Catalog and dataset objects are compared by set equality, so a missing key and an extra key
     * both fail; column objects use columnKeys only as an allow-list.
     */
    private val topLevelKeys = setOf("schema", "dataAsOf", "freshness", "preparedAt", "datasets")
    private val datasetKeys = setOf("id", "title", "description", "idColumn", "rowCount", "path", "bytes", "sha256", "columns")
    private val columnKeys = setOf("name", "type", "description", "unit", "thirdPartyText")
    /**
     * A column type must be spelled exactly like a PublicationColumnType constant name; if
     * checkValueType has no branch for a name, every non-null value of that type fails.
     */
    private val columnTypeNames = PublicationColumnType.entries.map { it.name }.toSet()
    /**
     * Only lowercase hex passes, so an uppercase digest fails before it is compared with the
     * manifest digest.
     */
    private val sha256Pattern = Regex("[0-9a-f]{64}")

    /**
     * What validateRows needs from one catalog entry; parseCatalog fills columns as a
     * LinkedHashMap from column name to type name, in declaration order.
     */
    private data class DatasetEntry(
        val id: String,
        val path: String,
        val idColumn: String,
        val rowCount: Int,
        val columns: Map<String, String>,
    )

    /** Data-layer reasons to reject the bundle. `data/` belongs to the protocol: non-conforming files,
     *  data files without a catalog line, and catalog lines without a file fail here. */
    fun validateBundle(
        bundleDir: File,
        manifest: DashboardPublicationManifest,
        files: Map<String, DashboardPublicationFile>,
    ): List<String> {
        // Returning here skips the size checks as well.
        if ("data/index.json" !in files) {
            // Any data/*.json file must belong to a catalog.
            return listOf("A bundle with a data layer must contain data/index.json.")
        }
        // v4 route prefixes are checked against the page list in the manifest,
        // v1-data validation against the HTML files of the bundle.
        val routeExists: (String) -> Boolean = if (manifest.schemaVersion == 4) { route ->
            isKnownRoute(manifest, route)
        } else { route ->
            hasHtmlFile(files, route)
        }
        val errors = mutableListOf<String>()
        // Per-file size limit from the manifest -- even unreferenced files must conform.
        for (path in files.keys.filter { it.startsWith("data/") && it.endsWith(".json") }) {
            // Sizes come from the manifest file entries, not from disk: a file listed at 8,388,609
            // bytes is flagged, and one at exactly 8,388,608 is not.
            if (files.getValue(path).bytes > maxFileMegabytes * 1024L * 1024L) {
                errors += "Data file exceeds the per-file size limit: $path"
            }
        }
        // The total also counts index.json and uncataloged files, and yields a single error
        // however far it is exceeded.
        val totalBytes = files.entries
            .filter { it.key.startsWith("data/") && it.key.endsWith(".json") }
            .sumOf { it.value.bytes }
        if (totalBytes > maxTotalMegabytes * 1024L * 1024L) {
            errors += "The data layer exceeds its total size limit."
        }
        // A missing file, BOM, malformed UTF-8, bad JSON or a non-object root all give this one
        // message; size errors found earlier are kept.
        val rawCatalog = runCatching { readJsonObject(bundleDir, "data/index.json") }.getOrNull()
            ?: return errors + "The data catalog is not a UTF-8 JSON object."
        // The lambda returns from validateBundle itself, so the first catalog problem ends
        // validation and no rows are read.
        val datasets = runCatching { parseCatalog(rawCatalog, manifest, files) }.getOrElse { error ->
            return errors + "The data catalog is invalid: ${error.message}"
        }
        val cataloged = datasets.map { it.path }.toSet()
        // Set difference of data JSON paths, minus the catalog and the cataloged paths, sorted so
        // the errors come out in a stable order.
        for (path in (files.keys.filter { it.startsWith("data/") && it.endsWith(".json") }
            .toSet() - "data/index.json" - cataloged).sorted()) {
            errors += "Data file is not in the catalog: $path"
        }
        for (dataset in datasets) {
            // A failure in one dataset does not stop the others, but only the first failing check
            // inside a dataset is reported.
            runCatching { validateRows(dataset, readJsonObject(bundleDir, dataset.path), routeExists) }
                .onFailure { error -> errors += "Dataset '${dataset.id}' is invalid: ${error.message}" }
        }
        return errors
    }

    private fun parseCatalog(
        raw: JsonObject,
        manifest: DashboardPublicationManifest,
        files: Map<String, DashboardPublicationFile>,
    ): List<DatasetEntry> {
        require(raw.keys == topLevelKeys) { "it must hold exactly ${topLevelKeys.joinToString()}" }
        val schema = raw.getValue("schema").jsonPrimitive
        // The schema must be the unquoted number literal 1; the string "1" fails, and so does 1.0
        // because the content is compared as text.
        require(!schema.isString && schema.content == "1") { "unsupported catalog schema" }
        // dataAsOf, freshness and preparedAt must be the exact values from the manifest.
        require(parseInstant(raw.getValue("dataAsOf"))?.toEpochMilli() == manifest.dataAsOf) {
            "dataAsOf differs from the manifest"
        }
        // Freshness is compared as exact string text.
        require(readText(raw.getValue("freshness")) == manifest.freshness) {
            "freshness differs from the manifest"
        }
        // Both instants are compared at millisecond precision, so the catalog may spell a time
        // differently from the manifest as long as instantPattern accepts it.
        require(parseInstant(raw.getValue("preparedAt"))?.toEpochMilli() == manifest.preparedAt) {
            "preparedAt differs from the manifest"
        }
        val entries = raw.getValue("datasets").jsonArray
        // Zero datasets fail, and so does a list of more than 20.
        require(entries.size in 1..maxCatalogDatasets) { "it must list 1-$maxCatalogDatasets datasets" }
        val ids = mutableSetOf<String>()
        return entries.map { value ->
            val dataset = value.jsonObject
            require(dataset.keys == datasetKeys) { "a dataset entry must hold exactly ${datasetKeys.joinToString()}" }
            val id = readText(dataset.getValue("id"))
            // ids.add returns false on a repeat, so the duplicate check happens inside the
            // require. Short-circuiting keeps an invalid slug out of the set. The name index is
            // refused outright.
            require(PublicationRules.DATASET_ID.matches(id) && id != "index" && ids.add(id)) {
                "dataset ids must be unique valid slugs"
            }
            val title = readText(dataset.getValue("title"))
            require(title.length in 1..maxDatasetTitleLength) { "dataset '$id' has an invalid title" }
            require(readText(dataset.getValue("description")).length <= maxDatasetDescriptionLength) {
                "dataset '$id' has a description that is too long"
            }
            val path = readText(dataset.getValue("path"))
            // The path must be the one derived from the id, so an entry cannot point at another
            // dataset's file.
            require(path == PublicationPayloads.jsonPathFor(id)) { "dataset '$id' has an unexpected path" }
            val file = files[path]
            // The digest format, the manifest digest and the byte count must all agree. A quoted
            // or non-integer bytes value makes readNumber throw, and that exception's message is
            // reported instead of this one.
            require(
                file != null &&
                    sha256Pattern.matches(readText(dataset.getValue("sha256"))) &&
                    readText(dataset.getValue("sha256")) == file.sha256 &&
                    readNumber(dataset.getValue("bytes")) == file.bytes
            ) { "dataset '$id' does not match its manifest file" }
            val rowCount = readNumber(dataset.getValue("rowCount"))
            // The range check comes before rowCount.toInt() below, so that conversion cannot
            // overflow.
            require(rowCount in 0..maxDatasetRows) { "dataset '$id' has an invalid row count" }
            val columnValues = dataset.getValue("columns").jsonArray
            require(columnValues.size in 1..maxDatasetColumns) {
                "dataset '$id' needs 1-$maxDatasetColumns columns"
            }
            val columns = linkedMapOf<String, String>()
            for (columnValue in columnValues) {
                val column = columnValue.jsonObject
                // name, type and description are mandatory; unit and thirdPartyText may be left
                // out.
                require(column.keys.containsAll(listOf("name", "type", "description")) && columnKeys.containsAll(column.keys)) {
                    "dataset '$id' has a column with unexpected keys"
                }
                val name = readText(column.getValue("name"))
                val type = readText(column.getValue("type"))
                // put returns the earlier value for a repeated name, so a duplicate makes the
                // condition false; the type is checked only after the insert.
                require(PublicationRules.DATASET_COLUMN.matches(name) && columns.put(name, type) == null && type in columnTypeNames) {
                    "dataset '$id' has an invalid or duplicate column"
                }
                require(readText(column.getValue("description")).length <= maxColumnDescriptionLength) {
                    "dataset '$id' column '$name' has a description that is too long"
                }
                // An absent unit is allowed; a present one must be 1 to 32 characters.
                column["unit"]?.let { unit ->
                    require(readText(unit).length in 1..maxColumnUnitLength) {
                        "dataset '$id' column '$name' has an invalid unit"
                    }
                }
                column["thirdPartyText"]?.let { flag ->
                    val primitive = flag.jsonPrimitive
                    // Only an unquoted true on a TEXT column passes, so the key is either absent
                    // or true.
                    require(!primitive.isString && primitive.content == "true" && type == "TEXT") {
                        "dataset '$id' column '$name' may mark thirdPartyText only as true on TEXT"
                    }
                }
            }
            val idColumn = readText(dataset.getValue("idColumn"))
            // Any declared type may serve as idColumn, which is why validateRows compares its
            // value by content.
            require(idColumn in columns) { "dataset '$id' idColumn is not a declared column" }
            DatasetEntry(id, path, idColumn, rowCount.toInt(), columns)
        }
    }

    private fun validateRows(dataset: DatasetEntry, raw: JsonObject, routeExists: (String) -> Boolean) {
        // The dataset field must repeat the catalog id, which ties each file back to its entry.
        require(raw.keys == setOf("dataset", "rows") && readText(raw.getValue("dataset")) == dataset.id) {
            "it must hold exactly dataset and rows"
        }
        val rows = raw.getValue("rows").jsonArray
        require(rows.size == dataset.rowCount) { "its row count differs from the catalog" }
        // With columns name and score, every row must have exactly the keys _id, _route, name and
        // score.
        val rowKeys = setOf("_id", "_route") + dataset.columns.keys
        val ids = mutableSetOf<String>()
        rows.forEachIndexed { index, value ->
            val row = value.jsonObject
            require(row.keys == rowKeys) { "row ${index + 1} must hold exactly _id, _route and every declared column" }
            val id = readText(row.getValue("_id"))
            // The _id set is per dataset, so the same _id may appear in different datasets.
            require(id.length in 1..maxRowIdLength && ids.add(id)) {
                "row ${index + 1} has an invalid or duplicate _id"
            }
            // Any non-null primitive of the id column is compared by its content.
            val idValue = (row.getValue(dataset.idColumn) as? JsonPrimitive)
                ?.takeIf { it !is JsonNull }
                ?.content
            // An INTEGER value 42 has content "42" and matches _id "42"; a null, object or array
            // gives null and fails.
            require(idValue == id) { "row ${index + 1} _id differs from its idColumn" }
            val route = row.getValue("_route")
            // A JSON null route means the row has no link; any other value must be a string that
            // routeExists accepts.
            if (route !is JsonNull) {
                require(
                    routeExists(readText(route))
                ) { "row ${index + 1} links to a page that is not in the bundle" }
            }
            for ((name, type) in dataset.columns) {
                // checkValueType accepts JSON null for every type, so every column is nullable.
                require(checkValueType(row.getValue(name), type)) {
                    "row ${index + 1} column '$name' is not a valid $type"
                }
            }
        }
    }

    /** v4: the part of a route before any query must be a page of the manifest. */
    private fun isKnownRoute(manifest: DashboardPublicationManifest, route: String): Boolean {
        // For "sales.html?region=north" the base is "sales.html", while the length limit applies
        // to the full route, query included.
        val base = route.substringBefore('?')
        return base in manifest.pages &&
            route.length <= maxRouteLength
    }

    /** v1 data hooks: route targets exist only as html pages. */
    private fun hasHtmlFile(files: Map<String, DashboardPublicationFile>, route: String): Boolean =
        route.endsWith(".html") && route in files

    /**
     * Throws on a missing file, BOM, malformed UTF-8, invalid JSON or a non-object root; the
     * callers wrap it in runCatching.
     */
    private fun readJsonObject(bundleDir: File, path: String): JsonObject {
        val bytes = File(bundleDir, path).readBytes()
        // A file shorter than three bytes cannot start with a BOM; otherwise a mismatch in any one
        // of the first three bytes lets it pass.
        require(bytes.size < 3 || bytes[0] != 0xEF.toByte() || bytes[1] != 0xBB.toByte() || bytes[2] != 0xBF.toByte()) { "a BOM is not allowed" }
        // A strict decoder rejects malformed UTF-8 instead of replacing it.
        val text = Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString()
        return Json.parseToJsonElement(text).jsonObject
    }

    /**
     * Returns null unless the value is a JSON string that matches instantPattern and that
     * Instant.parse accepts; callers treat null as failure.
     */
    private fun parseInstant(value: JsonElement): Instant? =
        (value as? JsonPrimitive)
            ?.takeIf { it.isString && PublicationPayloads.instantPattern.matches(it.content) }
            ?.content
            ?.let { runCatching { Instant.parse(it) }.getOrNull() }

    /**
     * Numbers, booleans and null fail the isString check, and objects or arrays already fail in
     * jsonPrimitive.
     */
    private fun readText(value: JsonElement): String {
        val primitive = value.jsonPrimitive
        require(primitive.isString) { "a text field is not a string" }
        return primitive.content
    }

    /**
     * Only unquoted integer literals within Long range pass; 1.5 or true makes toLong throw
     * NumberFormatException.
     */
    private fun readNumber(value: JsonElement): Long {
        val primitive = value.jsonPrimitive
        require(!primitive.isString) { "a number field is a string" }
        return primitive.content.toLong()
    }

    private fun checkValueType(value: JsonElement, type: String): Boolean {
        if (value is JsonNull) return true
        val primitive = value as? JsonPrimitive ?: return false
        // INTEGER accepts 12 but rejects 12.0, because toLongOrNull("12.0") is null. NUMBER
        // excludes true and false explicitly, since they are unquoted primitives too. A NaN fails
        // the magnitude comparison.
        return when (type) {
            "TEXT" -> primitive.isString
            "INTEGER" -> !primitive.isString &&
                primitive.content.toLongOrNull()?.let { it >= -ctrlMaxInteger && it <= ctrlMaxInteger } == true
            "NUMBER" -> !primitive.isString &&
                primitive.content !in setOf("true", "false") &&
                primitive.content.toDoubleOrNull()?.let { abs(it) <= Double.MAX_VALUE } == true
            "BOOLEAN" -> !primitive.isString && primitive.content in setOf("true", "false")
            "INSTANT" -> parseInstant(primitive) != null
            "URL" -> primitive.isString && PublicationPayloads.isSafeHttpsUrl(primitive.content)
            "IMAGE" -> primitive.isString && PublicationPayloads.isValidImageDataUrl(primitive.content)
            else -> false
        }
    }
}
