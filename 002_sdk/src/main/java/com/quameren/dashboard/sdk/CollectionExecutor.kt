package com.quameren.dashboard.sdk

import java.text.Normalizer

/**
 * The shared collection handler.
 *
 * It turns retained [Rows] into a different lens on the same rows: typed search,
 * filter, sort and offset paging, with OR within a filter group and AND across
 * groups. It executes no SQL and knows no dashboard's columns: a data shape reaches
 * it as a [CollectionSpec] plus retained rows.
 */
object CollectionExecutor {

    /** The contract version this runtime implements. */
    const val CONTRACT_VERSION: Int = 1

    /**
     * Project retained rows into collection rows.
     *
     * Every projection fails loudly rather than silently mis-ranking: a missing, malformed
     * or duplicate row id, more rows than the configured cap, or a truncated result is an
     * `IllegalArgumentException`.
     */
    fun rows(spec: CollectionSpec, rows: Rows): List<CollectionRow> {
        require(!rows.truncated) {
            "Collection '${spec.id}' received a truncated result; narrow the query or raise the limit"
        }
        require(rows.rowCount <= spec.maxRows) {
            "Collection '${spec.id}' has ${rows.rowCount} rows but allows at most ${spec.maxRows}"
        }
        val seen = HashSet<String>()
        return rows.rows.map { row ->
            val id = row.string(spec.rowId.column)?.trim().orEmpty()
            require(id.isNotEmpty() && id.length <= 120 && CollectionRules.ROW_ID.matches(id)) {
                "Collection '${spec.id}' row id '${id.take(40)}' must be a bounded token"
            }
            require(seen.add(id)) { "Collection '${spec.id}' has a duplicate row id '$id'" }
            // Fields are joined with a space so a term cannot match across the boundary of two
            // fields.
            val searchText = normalizeSearch(spec.search.joinToString(" ") { row.string(it.column).orEmpty() })
            val filterTokens = spec.filters.associate { filter ->
                filter.key to when (filter) { is CollectionFilter.Tokens -> tokens(row.string(filter.field.column)) }
            }
            val sortValues = spec.sorts.associate { sort ->
                sort.key to when (sort) {
                    is CollectionSort.Numeric -> CollectionSortValue.Num(row.double(sort.field.column))
                    is CollectionSort.Time -> CollectionSortValue.Time(row.long(sort.field.column))
                    is CollectionSort.Text -> CollectionSortValue.Text(row.string(sort.field.column)?.let(::normalizeSearch))
                    is CollectionSort.Metric -> CollectionSortValue.Metric(
                        sort.metric.selector.id, metricValues(row, sort.metric),
                    )
                }
            }
            val metricValues = spec.metrics.associate { it.id to metricValues(row, it) }
            CollectionRow(id, row, searchText, filterTokens, sortValues, metricValues)
        }
    }

    /** Normalise a submitted view state into a [CollectionSelection], dropping invalid parts. */
    fun selection(spec: CollectionSpec, state: ViewState): CollectionSelection {
        val search = state.search?.trim()?.take(200).orEmpty()
        // Tokens that fail TOKEN are dropped, repeats are removed and at most 50 are kept. Groups
        // left empty are removed so they neither filter nor appear in the URL.
        val filters = spec.filters.associate { filter ->
            filter.key to (state.filters[filter.key].orEmpty())
                .filter(CollectionRules.TOKEN::matches)
                .distinct()
                .take(50)
        }.filterValues { it.isNotEmpty() }
        val variants = spec.variants.associate { variant ->
            val requested = state.filters[variant.id]?.firstOrNull()
            // Only the first submitted value is read. An unknown value falls back to the variant
            // default.
            variant.id to (requested?.takeIf { it in variant.values } ?: variant.defaultValue)
        }
        val requestedSort = state.sort?.let(spec::sort)
        val sortKey = requestedSort?.key ?: spec.defaultSort
        // The submitted direction counts only with a known sort key. A stray dir without a valid
        // sort falls back to the default sort's own direction.
        val direction = if (requestedSort == null) spec.defaultSortSpec.defaultDirection else state.direction
        return CollectionSelection(
            search = search,
            filters = filters,
            variants = variants,
            sortKey = sortKey,
            direction = direction,
            offset = state.offset.coerceAtLeast(0),
        )
    }

    /** The contract defaults (no search, no filters, default variants, default sort). */
    fun defaultSelection(spec: CollectionSpec): CollectionSelection = selection(spec, ViewState())

    /** Apply a selection: search, filters, active membership, sort, then a clamped page. */
    fun apply(spec: CollectionSpec, rows: List<CollectionRow>, selection: CollectionSelection): CollectionResult {
        // Every term must occur as a substring of searchText, so "ab" matches "cab". An empty
        // search keeps all rows.
        val searchTerms = selection.normalizedSearch.split(' ').filter { it.isNotEmpty() }
        val matched = rows.asSequence()
            // Text searches the declared search fields only.
            .filter { row -> searchTerms.all { row.searchText.contains(it) } }
            // OR within a filter group, AND across groups; no selected filters matches all.
            .filter { row ->
                selection.filters.all { (key, selected) ->
                    val tokens = row.filterTokens[key].orEmpty()
                    selected.any { it in tokens }
                }
            }
            .filter { row -> isMember(spec, row, selection) }
            // Stable tie-break by id so identical values never shift pages.
            .sortedWith(comparator(spec, selection))
            .toList()

        val pageSize = spec.pageSize
        // Start of the last non-empty page, so a stale offset lands on real rows. For example, 25
        // rows with page size 10 give lastIndex 24 and offset 20, and no rows gives 0.
        val lastPageOffset = matched.lastIndex.takeIf { it >= 0 }?.div(pageSize)?.times(pageSize) ?: 0
        val offset = selection.offset.coerceAtMost(lastPageOffset)
        // totalRowCount counts every projected row before search and filters, not the matched
        // rows.
        return CollectionResult(filtered = matched, offset = offset, pageSize = pageSize, total = rows.size)
    }

    /** A row is a member when every membership metric is positive under the selected variant. */
    fun isMember(spec: CollectionSpec, row: CollectionRow, selection: CollectionSelection): Boolean =
        spec.membership.all { rule ->
            when (rule) {
                is CollectionMembership.MetricPositive -> {
                    // getValue throws unless the membership metric's selector is a declared
                    // variant of the spec.
                    val variant = selection.variants.getValue(rule.metric.selector.id)
                    (row.metricValues[rule.metric.id]?.get(variant) ?: 0.0) > 0.0
                }
            }
        }

    /** Direction swaps rows with values and NEVER reorders unknown rows: they stay last. */
    fun comparator(spec: CollectionSpec, selection: CollectionSelection): Comparator<CollectionRow> {
        val descending = selection.direction == SortDirection.DESC
        return Comparator { a, b ->
            val av = comparable(a.sortValues.getValue(selection.sortKey), selection)
            val bv = comparable(b.sortValues.getValue(selection.sortKey), selection)
            val primary = when {
                // A null sort value always sorts after non-null ones. Only a real difference is
                // negated for DESC, so unknown rows stay last in both directions.
                av == null && bv == null -> 0
                av == null -> 1
                bv == null -> -1
                else -> {
                    val difference = compareValues(av, bv)
                    if (descending) -difference else difference
                }
            }
            // The id tie-break stays ascending in both directions. rows() rejects duplicate ids,
            // so this is a total order and pages stay stable.
            if (primary != 0) primary else a.id.compareTo(b.id)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun compareValues(left: Comparable<*>, right: Comparable<*>): Int =
        (left as Comparable<Any>).compareTo(right)

    /**
     * The URL form: only selected non-default values plus sort, and omit offset 0.
     */
    fun queryParameters(
        spec: CollectionSpec,
        selection: CollectionSelection,
        offset: Int = selection.offset,
    ): Map<String, List<String>> {
        val parameters = sortedMapOf<String, List<String>>()
        if (selection.search.isNotEmpty()) parameters["q"] = listOf(selection.search)
        selection.filters.forEach { (key, values) -> if (values.isNotEmpty()) parameters[key] = values }
        selection.variants.forEach { (id, value) ->
            if (value != spec.variant(id)?.defaultValue) parameters[id] = listOf(value)
        }
        val defaultSort = spec.defaultSortSpec
        // sort and dir are written together when either differs from the default, for example the
        // default key with the other direction.
        if (selection.sortKey != defaultSort.key || selection.direction != defaultSort.defaultDirection) {
            parameters["sort"] = listOf(selection.sortKey)
            parameters["dir"] = listOf(selection.direction.queryValue)
        }
        // The offset argument lets a caller encode a page other than the selected one.
        if (offset > 0) parameters["offset"] = listOf(offset.toString())
        return parameters
    }

    /** Accent-insensitive, whitespace-normalised, lower-cased search text. */
    fun normalizeSearch(text: String): String =
        Normalizer.normalize(text, Normalizer.Form.NFKD)
            .filter { it.code !in 0x0300..0x036F } // combining marks
            .lowercase()
            .trim()
            .split(WHITESPACE)
            .filter { it.isNotEmpty() }
            .joinToString(" ")

    /** Distinct whitespace-separated tokens from a dimension cell. */
    fun tokens(value: String?): Set<String> = value.orEmpty().split(WHITESPACE).filter { it.isNotEmpty() }.toSet()

    private fun metricValues(row: Row, metric: CollectionVariantMetric): Map<String, Double?> =
        metric.fieldByValue.mapValues { (_, field) -> row.double(field.column) }

    /** The comparison slot for a sort under the CURRENT selection (metrics vary by variant). */
    private fun comparable(value: CollectionSortValue, selection: CollectionSelection): Comparable<*>? =
        when (value) {
            is CollectionSortValue.Num -> value.value
            is CollectionSortValue.Time -> value.value
            is CollectionSortValue.Text -> value.value
            is CollectionSortValue.Metric -> selection.variants[value.selectorId]?.let(value.byVariant::get)
        }

    private const val HEX = "0123456789ABCDEF"
    private val WHITESPACE = Regex("\\s+")

    // Characters written verbatim; every other byte is percent-encoded.
    private val UNRESERVED: Set<Char> =
        ('A'..'Z').toSet() + ('a'..'z').toSet() + ('0'..'9').toSet() + setOf('-', '_', '.', '!', '~', '*', '\'', '(', ')')

    /** Percent-encode one component: unreserved bytes pass, everything else is escaped. */
    fun encodeComponent(value: String): String {
        val out = StringBuilder()
        value.toByteArray(Charsets.UTF_8).forEach { byte ->
            val code = byte.toInt() and 0xFF
            // Bytes of a multi-byte UTF-8 sequence are all 0x80 or above, so they are always
            // escaped. For example, "é" becomes %C3%A9 and a space becomes %20.
            if (code < 0x80 && code.toChar() in UNRESERVED) {
                out.append(code.toChar())
            } else {
                // The high nibble and then the low nibble are written as upper-case hex digits.
                out.append('%').append(HEX[code ushr 4]).append(HEX[code and 0xF])
            }
        }
        return out.toString()
    }

    /** The deterministic, escaped query string (keys sorted). */
    fun encodeQuery(parameters: Map<String, List<String>>): String =
        parameters.toSortedMap().entries.joinToString("&") { (key, values) ->
            values.joinToString("&") { value -> "${encodeComponent(key)}=${encodeComponent(value)}" }
        }
}
