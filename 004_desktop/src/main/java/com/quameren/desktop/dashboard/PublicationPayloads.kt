/*
 * Turns a dashboard's datasets into checked JSON payloads and manifests for publication.
 * buildDatasets first matches the returned datasets against the declared ids, then passes each one
 * through publishDataset. publishDataset converts every cell with columnValue according to its
 * column type, scans text for secrets, checks row ids, resolves routes, then serializes the rows
 * and caps their size. The manifest builders then describe the resulting PreparedPublication
 * values. Every rejection goes through fail as a PublicationRejectedException, so the first failed
 * check stops the whole build.
 */
package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.DashboardRouteState
import com.quameren.dashboard.sdk.PublicationColumn
import com.quameren.dashboard.sdk.PublicationColumnType
import com.quameren.dashboard.sdk.PublicationDataset
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.math.BigDecimal
import java.math.BigInteger
import java.net.URI
import java.net.URLEncoder
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZonedDateTime
import java.util.Base64

internal object PublicationPayloads {

    /**
     * Matches the text Instant.toString produces for years with exactly four digits: seconds are
     * always present, there are up to nine fraction digits, and it ends in Z. Later or negative
     * years print with a sign, so they do not match.
     */
    internal val instantPattern =
        Regex("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(?:\\.\\d{1,9})?Z")

    /**
     * Builds the path from the id as given, with no checks: id "sales" gives "data/sales.json".
     */
    internal fun jsonPathFor(id: String): String = "data/$id.json"

    // Materialize and validate every dataset a publication declares. An
    // unregistered route or a dataset that fails its contract fails the publish.
    internal fun buildDatasets(
        datasetIds: List<String>,
        datasets: List<PublicationDataset>,
        routes: PublicationRouteSet,
        secrets: Collection<String>,
        onPlainText: (String) -> Unit,
        onPlainUrl: (String) -> Unit,
    ): List<PreparedPublication> {
        // These are the ids actually returned, in order. The groupingBy count reports only the
        // first id seen more than once.
        val declared = datasets.map { it.id }
        declared.groupingBy { it }.eachCount().filterValues { it > 1 }.keys
            .firstOrNull()?.let { fail("publicationData returned dataset '$it' more than once.") }

        // Ids the publication lists but the returned datasets lack; the reverse set is checked
        // next.
        val undeclared = datasetIds - declared.toSet()
        if (undeclared.isNotEmpty()) {
            fail(
                "publicationData did not return the declared dataset(s) " +
                    "${undeclared.joinToString()}. Return every id listed in publication.datasets."
            )
        }
        (declared - datasetIds.toSet()).let { unexpected ->
            if (unexpected.isNotEmpty()) {
                fail(
                    "publicationData returned dataset(s) ${unexpected.joinToString()} that " +
                        "publication.datasets does not declare. Declare them or stop returning them."
                )
            }
        }
        // This runs after both id-set checks, so by this point the count is also the number of
        // declared ids.
        if (datasets.size > 20) {
            fail("A publication may carry at most 20 datasets.")
        }

        // Empty secrets are dropped because an empty string is contained in every text, which
        // would reject every dataset.
        val secretValues = secrets.filter { it.isNotEmpty() }
        // Datasets are published in order, and the first failure aborts the rest. The routeOf
        // failure thrown below is caught in publishDataset and re-thrown with the dataset label
        // and row number prefixed.
        return datasets.map { dataset ->
            // A row's route state resolves to its registered publication route;
            // only that route's output path is embedded in the snapshot.
            publishDataset(dataset, secretValues, onPlainText, onPlainUrl, routeOf = { state ->
                routes.resolve(state)?.route?.outputPath
                    ?: fail(
                        "links to page '${state.page}' with a state that has no publication route. Add it " +
                            "to publicationRoutes() or declare the page as a static page."
                    )
            })
        }
    }

    // Validate and serialize a page link: the page must be one the dashboard
    // declares, and the state's parameters become a sorted, URL-encoded query
    // string. Throws on anything wrong.
    internal fun routePathFor(state: DashboardRouteState, pages: List<String>, datasetId: String): String {
        // Membership is checked against the given pages list only; the datasetId is used only in
        // the message.
        if (state.page !in pages) {
            fail(
                "links to page '${state.page}', which dataset '$datasetId' may not use: " +
                    "the dashboard does not declare it."
            )
        }
        // Sorting the keys makes the same state always give the same string. Each value in a key's
        // list becomes its own pair, in list order. For example, {b: [x y], a: [1]} on page p
        // gives "p?a=1&b=x%20y".
        val query = state.parameters.toSortedMap().flatMap { (key, values) ->
            values.map { "${encodeQueryPart(key)}=${encodeQueryPart(it)}" }
        }.joinToString("&")
        // A state with no parameters, or only empty value lists, yields the bare page name.
        return if (query.isEmpty()) state.page else "${state.page}?$query"
    }

    // Spaces are encoded as %20 rather than '+'.
    private fun encodeQueryPart(value: String): String =
        URLEncoder.encode(value, Charsets.UTF_8).replace("+", "%20")

    /**
     * Timestamps are epoch milliseconds rendered as ISO-8601 UTC text by Instant.toString.
     */
    internal fun buildManifest(
        datasets: List<PreparedPublication>,
        dataAsOf: Long,
        freshness: String,
        preparedAt: Long,
    ): ByteArray = buildJsonObject {
        put("schema", 1)
        put("dataAsOf", Instant.ofEpochMilli(dataAsOf).toString())
        put("freshness", freshness)
        put("preparedAt", Instant.ofEpochMilli(preparedAt).toString())
        put("datasets", datasetsToJson(datasets))
    }.toString().toByteArray()

    // The whole-dashboard manifest, naming the datasets that could not be published.
    internal fun buildBundleManifest(
        bundle: String,
        build: String,
        datasets: List<PreparedPublication>,
        unavailable: List<DashboardUnavailableDataset>,
        dataAsOf: Long?,
        freshness: String,
        preparedAt: Long,
        notices: List<String>,
    ): ByteArray =
        buildJsonObject {
            put("schema", 1)
            put("bundle", bundle)
            put("build", build)
            put("notices", JsonArray(notices.map { JsonPrimitive(it) }))
            // A missing dataAsOf is written as an explicit JSON null rather than left out.
            put("dataAsOf", dataAsOf?.let { JsonPrimitive(Instant.ofEpochMilli(it).toString()) } ?: JsonNull)
            put("freshness", freshness)
            put("preparedAt", Instant.ofEpochMilli(preparedAt).toString())
            put("datasets", datasetsToJson(datasets))
            // Each entry that could not be published is listed with its id, title and reason.
            put("unavailable", JsonArray(unavailable.map { entry ->
                buildJsonObject {
                    put("id", entry.id)
                    put("title", entry.title)
                    put("reason", entry.reason)
                }
            }))
        }.toString().toByteArray()

    /**
     * Shared by both manifests, so dataset entries have the same shape in each.
     */
    private fun datasetsToJson(datasets: List<PreparedPublication>): JsonArray = JsonArray(
        datasets.map { entry ->
            val dataset = entry.dataset
            buildJsonObject {
                put("id", dataset.id)
                put("title", dataset.title)
                put("description", dataset.description)
                put("idColumn", dataset.idColumn)
                // revision is set by publishDataset to the number of rows.
                put("rowCount", entry.revision)
                put("path", entry.datasetKey)
                // This is the length of the serialized payload in bytes.
                put("bytes", entry.bytes.size.toLong())
                put("sha256", entry.digest)
                put("columns", JsonArray(dataset.columns.map { column ->
                    buildJsonObject {
                        put("name", column.name)
                        put("type", column.type.name)
                        put("description", column.description)
                        // The unit key is left out when the column has no unit.
                        column.unit?.let { put("unit", it) }
                        // Marks columns holding third-party text; omitted when false.
                        if (column.thirdPartyText) put("thirdPartyText", true)
                    }
                }))
            }
        },
    )

    // Build the envelope for a single dataset: {"dataset", "rows"} where each
    // row carries "_id" and "_route" plus the declared columns.
    // Throws PublicationRejectedException on any gate: an undeclared column, a
    // value that will not fit its typed column, a secret, an empty, overlong or
    // duplicate id, a failing route, or an oversized dataset.
    internal fun publishDataset(
        dataset: PublicationDataset,
        secrets: List<String>,
        onPlainText: (String) -> Unit,
        onPlainUrl: (String) -> Unit = onPlainText,
        // Called for every URL cell, identifier columns included.
        onUrl: (String) -> Unit = {},
        routeOf: (DashboardRouteState) -> String,
    ): PreparedPublication {
        val label = "Dataset '${dataset.id}'"
        val declared = dataset.columns.map { it.name }.toSet()

        // One converted row: the checked id, the resolved route path or null, and the cells keyed
        // by column name.
        data class Row(val id: String, val route: String?, val cells: Map<String, JsonElement>)

        // Maps each id to the first row that used it, so a duplicate message can name both rows.
        val seen = HashMap<String, Int>()
        // Row numbers in messages are 1-based. Only the first five stray keys, sorted, are named.
        val rows = dataset.rows.mapIndexed { index, row ->
            val rowNumber = index + 1
            (row.keys - declared).takeIf { it.isNotEmpty() }?.let { stray ->
                fail(
                    "$label row $rowNumber has key(s) ${stray.sorted().take(5).joinToString()} " +
                        "that are not declared columns. Declare them, or alias the SQL columns to the declared names.",
                )
            }
            // A declared column missing from the row reads as null here, which columnValue turns
            // into JsonNull.
            val cells = dataset.columns.associate { column ->
                column.name to columnValue(label, column, row[column.name], rowNumber)
            }
            // Only string JSON values are scanned, which means TEXT, URL, INSTANT and IMAGE cells.
            // Numbers and booleans are skipped. The secret match is a plain substring test.
            dataset.columns.forEach { column ->
                val text = (cells.getValue(column.name) as? JsonPrimitive)?.takeIf { it.isString }?.content
                    ?: return@forEach
                if (secrets.any { it in text }) {
                    fail("A configured dashboard secret appears in dataset '${dataset.id}'. Publication refused.")
                }
                // Any column that is not the idColumn or an identifier is
                // candidate free text.
                val isIdentifier =
                    column.name == dataset.idColumn || column.name == "id" || column.name.endsWith("_id")
                if (!isIdentifier && column.type == PublicationColumnType.TEXT) onPlainText(text)
                if (!isIdentifier && column.type == PublicationColumnType.URL) onPlainUrl(text)
                // onUrl receives every URL cell, identifiers included; the default does nothing.
                if (column.type == PublicationColumnType.URL) onUrl(text)
            }
            // The id is the content of the primitive, so an INTEGER id of 42 becomes "42". A null
            // id cell fails.
            val id = (cells.getValue(dataset.idColumn).let { if (it is JsonNull) null else (it as JsonPrimitive).content })
                ?: fail("$label row $rowNumber has no value in its idColumn '${dataset.idColumn}'.")
            if (id.isEmpty() || id.length > 200) fail("$label row $rowNumber has an id that is empty or longer than 200 characters.")
            // put returns the row that held this id before, or null for a new id.
            val previous = seen.put(id, rowNumber)
            if (previous != null) fail("$label rows $previous and $rowNumber have the same id; idColumn values must be unique.")

            // A closure works here: the route evaluates once per row, against
            // that row's own values, at publish time.
            val routeState = dataset.route?.let { route ->
                try {
                    // The route receives the raw row map, not the converted cells.
                    route(row)
                } catch (error: Throwable) {
                    // The message is cut to 400 characters and falls back to the exception's class
                    // name when the exception has no message.
                    fail("$label route failed for row $rowNumber: ${(error.message ?: error::class.simpleName).orEmpty().take(400)}")
                }
            }
            val route = try {
                routeState?.let(routeOf)
            } catch (error: Throwable) {
                // Also catches the rejection thrown by routeOf in buildDatasets, so its "links to
                // page ..." text reads after the row number.
                fail("$label row $rowNumber ${(error.message ?: error::class.simpleName).orEmpty().take(400)}")
            }
            Row(id, route, cells)
        }

        // The payload is serialized once here; its bytes are both measured and stored.
        val bytes = buildJsonObject {
            put("dataset", dataset.id)
            put("rows", JsonArray(rows.map { row ->
                buildJsonObject {
                    put("_id", row.id)
                    // Rows without a route carry an explicit null under "_route".
                    put("_route", row.route?.let { JsonPrimitive(it) } ?: JsonNull)
                    // Cells are written in declared column order, after "_id" and "_route".
                    dataset.columns.forEach { column -> put(column.name, row.cells.getValue(column.name)) }
                }
            }))
        }.toString().toByteArray()

        // 8,388,608 bytes is 8 MiB, measured on the UTF-8 bytes of the serialized text.
        if (bytes.size > 8_388_608) {
            fail("$label is larger than 8 MiB. Aggregate it, drop long text columns, or split it.")
        }
        return PreparedPublication(dataset = dataset, bytes = bytes, revision = rows.size)
    }

    // Convert one declared cell to JSON, or throw naming the column and row.
    private fun columnValue(label: String, column: PublicationColumn, value: Any?, rowNumber: Int): JsonElement {
        // A null value is accepted for every type and becomes JsonNull; only the id column rejects
        // nulls, later.
        if (value == null) return JsonNull
        val where = "$label column '${column.name}' row $rowNumber"
        return when (column.type) {
            // TEXT also accepts numbers and booleans as strings. toPlainString avoids exponent
            // notation, so BigDecimal 1E+3 becomes "1000".
            PublicationColumnType.TEXT -> JsonPrimitive(
                when (value) {
                    is CharSequence -> value.toString()
                    is Long, is Int, is Short, is Byte, is BigInteger -> value.toString()
                    is BigDecimal -> value.toPlainString()
                    is Boolean -> value.toString()
                    else -> failNotType(where, value, "text")
                },
            )
            // Integral types stay exact as Long. Floating and big types go through double, which
            // can round them. A BigInteger too large for double becomes infinite and is rejected.
            PublicationColumnType.NUMBER -> when (value) {
                is Long, is Int, is Short, is Byte -> JsonPrimitive((value as Number).toLong())
                is Double, is Float, is BigInteger, is BigDecimal -> {
                    val double = (value as Number).toDouble().takeIf { it.isFinite() }
                        ?: failNotType(where, value, "a finite number")
                    JsonPrimitive(double)
                }
                else -> failNotType(where, value, "a number")
            }
            // INTEGER accepts only values that convert to a Long exactly, then limits them to the
            // range a double represents exactly.
            PublicationColumnType.INTEGER -> {
                // JSON has one number type and JavaScript's is a double:
                // anything past 2^53 is not an integer the consumer can
                // read. Large ids (X ids) must be declared TEXT.
                val exact = when (value) {
                    is Long, is Int, is Short, is Byte -> (value as Number).toLong()
                    is java.math.BigInteger -> if (value.bitLength() < 63) value.toLong() else null
                    is java.math.BigDecimal -> runCatching { value.longValueExact() }.getOrNull()
                    // An integral Double or Float counts as a whole number.
                    is Double, is Float -> {
                        // The ±1e18 bound keeps toLong from clamping; 3.0 gives 3, while 3.5 is
                        // rejected.
                        val double = (value as Number).toDouble()
                        if (double.isFinite() && double % 1.0 == 0.0 &&
                            double >= -1e18 && double <= 1e18
                        ) double.toLong() else null
                    }
                    else -> failNotType(where, value, "a whole number")
                } ?: failNotType(where, value, "a whole number")
                // 9,007,199,254,740,991 is 2^53 − 1.
                if (exact !in -9_007_199_254_740_991L..9_007_199_254_740_991L) {
                    fail(
                        "$where is outside ±(2^53 − 1), which AI clients cannot read exactly. Declare " +
                            "the column as TEXT (large ids such as X ids must be TEXT).",
                    )
                }
                JsonPrimitive(exact)
            }
            // Only 0 and 1 count as booleans among the integer types; 2 is rejected.
            PublicationColumnType.BOOLEAN -> when (value) {
                is Boolean -> JsonPrimitive(value)
                is Long, is Int, is Short, is Byte -> when ((value as Number).toLong()) {
                    0L -> JsonPrimitive(false)
                    1L -> JsonPrimitive(true)
                    else -> failNotType(where, value, "true/false or 0/1")
                }
                else -> failNotType(where, value, "true/false or 0/1")
            }
            // Integer values are read as epoch milliseconds by toInstant.
            PublicationColumnType.INSTANT -> {
                val instant = value.toInstant()?.toString()
                    ?: failNotType(where, value, "an instant")
                // Instant.toString() leaves the four-digit year shape outside
                // the years 0000-9999; such a value is refused here, where the
                // row is named.
                if (!instantPattern.matches(instant)) {
                    fail("$where is an instant outside the years 0000-9999.")
                }
                JsonPrimitive(instant)
            }
            PublicationColumnType.URL -> {
                // The URL is trimmed before the check and stored trimmed.
                val url = (value as? CharSequence)?.toString()?.trim()
                    ?: failNotType(where, value, "a URL string")
                if (!isSafeHttpsUrl(url)) fail("$where is not an absolute https URL without credentials.")
                JsonPrimitive(url)
            }
            PublicationColumnType.IMAGE -> {
                // Each row's image is embedded as a data URL.
                val bytes = when (value) {
                    is ByteArray -> value
                    is CharSequence -> decodeImageDataUrl(value.toString().trim())
                        ?: fail("$where is not a data:image/png, jpeg, gif or webp base64 value.")
                    else -> failNotType(where, value, "image bytes or a data:image/...;base64 string")
                }
                // 524,288 bytes is 512 KiB, checked on the decoded bytes.
                if (bytes.size > 524_288) {
                    fail("$where is an image over 512 KiB. Store a smaller thumbnail.")
                }
                // The MIME type written out comes from the bytes, so a data URL labelled with the
                // wrong image type is re-labelled here rather than refused.
                val mime = detectImageMime(bytes)
                    ?: fail("$where is not a PNG, JPEG, GIF or WebP image.")
                JsonPrimitive("data:$mime;base64," + Base64.getEncoder().encodeToString(bytes))
            }
        }
    }

    // Decode a data:image/...;base64 value. The length bound refuses values
    // too long to hold an image that fits before the regex runs.
    internal fun decodeImageDataUrl(value: String): ByteArray? {
        if (value.length > 699_114) return null
        // The pattern takes only the four listed types; group 2 is the base64 body.
        val match = imageDataUrlPattern.matchEntire(value) ?: return null
        // Bad base64 length or padding makes the decoder throw, and that becomes null.
        return runCatching { Base64.getDecoder().decode(match.groupValues[2]) }.getOrNull()
    }

    /**
     * Anchored at both ends; '=' padding is allowed only at the end, at most twice.
     */
    private val imageDataUrlPattern =
        Regex("^data:image/(png|jpeg|gif|webp);base64,([A-Za-z0-9+/]+={0,2})$")

    // The format is judged from the bytes' magic numbers, never the URL's prefix.
    internal fun detectImageMime(bytes: ByteArray): String? = when {
        // The WebP check below tests two spans, at offsets 0 and 8, because the RIFF header keeps
        // a size field between them.
        matchesAt(bytes, 0, 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A) -> "image/png"
        matchesAt(bytes, 0, 0xFF, 0xD8, 0xFF) -> "image/jpeg"
        matchesAt(bytes, 0, 0x47, 0x49, 0x46, 0x38) -> "image/gif"
        matchesAt(bytes, 0, 0x52, 0x49, 0x46, 0x46) && matchesAt(bytes, 8, 0x57, 0x45, 0x42, 0x50) -> "image/webp"
        else -> null
    }

    // Five gates: size, decodes as base64, format detected from the bytes,
    // URL prefix agrees, and the base64 is a multiple of four characters.
    internal fun isValidImageDataUrl(value: String): Boolean {
        // Unlike the IMAGE column path, this function also requires the type in the prefix to
        // equal the detected type, and checks the base64 length first.
        if (value.substringAfter(',').length % 4 != 0) return false
        val bytes = decodeImageDataUrl(value) ?: return false
        if (bytes.size > 524_288) return false
        val mime = detectImageMime(bytes) ?: return false
        return value.startsWith("data:$mime;")
    }

    // A short bracketed mention of an image data URL, in place of the whole string.
    internal fun describeImageDataUrl(value: String): String {
        // The type is the text between "data:" and the first ';'.
        val type = value.substringAfter("data:").substringBefore(';')
        // Estimates decoded size as three bytes per four base64 characters, ignoring padding. For
        // example, 4000 characters give 3000 bytes, which rounds to 3 KB. The result is never
        // shown below 1 KB.
        val bytes = value.substringAfter(',').length * 3L / 4
        return "[${type}, ${maxOf(1L, Math.round(bytes / 1024.0))} KB; shown on the dashboard page]"
    }

    private fun matchesAt(bytes: ByteArray, offset: Int, vararg expected: Int): Boolean {
        if (bytes.size < offset + expected.size) return false
        // Masking with 0xFF turns a signed byte into 0-255 so it can equal literals such as 0xFF.
        return expected.indices.all { (bytes[offset + it].toInt() and 0xFF) == expected[it] }
    }

    /**
     * The message names the value's runtime class, not the value itself.
     */
    private fun failNotType(where: String, value: Any, expected: String): Nothing =
        fail("$where is not $expected (got ${value::class.simpleName}).")

    private fun Any.toInstant(): Instant? = when (this) {
        is Instant -> this
        is OffsetDateTime -> this.toInstant()
        is ZonedDateTime -> this.toInstant()
        is Long, is Int -> Instant.ofEpochMilli((this as Number).toLong())
        is CharSequence -> {
            val text = toString().trim()
            // Instant.parse takes the Z form; OffsetDateTime then takes explicit offsets such as
            // +02:00. Any other text gives null.
            runCatching { Instant.parse(text) }.getOrNull()
                ?: runCatching { OffsetDateTime.parse(text).toInstant() }.getOrNull()
        }
        else -> null
    }

    // Accepts only absolute https URLs with a host, without credentials,
    // whitespace, control characters or backslashes.
    internal fun isSafeHttpsUrl(value: String): Boolean {
        if (value.isEmpty()) return false
        // Callers such as columnValue trim first, so only inner whitespace reaches this check.
        if (value.any { it.isWhitespace() || it.isISOControl() }) return false
        if ('\\' in value) return false
        val uri = runCatching { URI(value) }.getOrNull() ?: return false
        // The scheme comparison is case-sensitive, so "HTTPS:" is refused.
        if (uri.scheme != "https") return false
        // URI leaves host null for authorities it cannot read as a server-based host, which
        // rejects those URLs. Any user-info part, credentials included, is refused.
        return !uri.host.isNullOrBlank() && uri.rawUserInfo == null
    }

    /**
     * Returning Nothing lets fail stand on the right of ?: and in expression branches.
     */
    private fun fail(message: String): Nothing = throw PublicationRejectedException(message)
}
