/*
 * Renders one collection of rows as server-side HTML through kotlinx.html, built from its spec and
 * the visitor's current selection. The constructor runs CollectionExecutor once to get a result,
 * and every later helper reads that result and the selection. Those helpers build control forms,
 * sort links, a tagged section with pagination, and per-row item callbacks. Links are made by
 * url(), which re-encodes the selection with host.pageUrl, so search, filter and variant state
 * carry across pages and sort changes. When the host is a publication, items() ignores paging and
 * the chosen sort.
 */
package com.quameren.dashboard.sdk

import kotlinx.html.FORM
import kotlinx.html.FlowContent
import kotlinx.html.FormMethod
import kotlinx.html.Tag
import kotlinx.html.a
import kotlinx.html.form
import kotlinx.html.hiddenInput
import kotlinx.html.label
import kotlinx.html.nav
import kotlinx.html.option
import kotlinx.html.p
import kotlinx.html.section
import kotlinx.html.select
import kotlinx.html.span
import kotlinx.html.submitInput
import kotlinx.html.textInput

/**
 * Holds one rendering of a collection. The rows list stays private, and only the computed result
 * and the rendering helpers are exposed.
 */
class Collection internal constructor(
    internal val host: CollectionHost,
    val spec: CollectionSpec,
    val page: String,
    private val rows: List<CollectionRow>,
    val selection: CollectionSelection,
) {
    /**
     * Computed eagerly at construction, so each helper shares the same page, counts and offsets.
     * Changing the selection means building a new Collection.
     */
    val result: CollectionResult = CollectionExecutor.apply(spec, rows, selection)

    // Publications render every row in default order; otherwise only the current page.
    private val rendered: List<CollectionRow>
        get() = if (host.publication) {
            // This list comes from the full rows list rather than from result. It uses the default
            // selection's order, so the visitor's sort key and direction have no effect here.
            rows.sortedWith(CollectionExecutor.comparator(spec, CollectionExecutor.defaultSelection(spec)))
        } else {
            result.page
        }

    /**
     * Only offset, sort key and direction can be overridden. Every other field of the current
     * selection is carried into the query through copy(), and the offset goes to queryParameters
     * separately.
     */
    fun url(
        offset: Int = selection.offset,
        sortKey: String = selection.sortKey,
        direction: SortDirection = selection.direction,
    ): String = host.pageUrl(
        page,
        CollectionExecutor.queryParameters(spec, selection.copy(sortKey = sortKey, direction = direction), offset),
    )

    fun controls(scope: FlowContent, classes: String = "filters", block: FORM.() -> Unit) {
        scope.form(method = FormMethod.get, classes = classes) {
            // Ties the form to this collection's id, matching the data-ipek-collection value that
            // region() writes.
            attributes["data-ipek-controls"] = spec.id
            val defaultSort = spec.defaultSortSpec
            // Sort and direction are only submitted when they differ from the default.
            val explicit = selection.sortKey != defaultSort.key || selection.direction != defaultSort.defaultDirection
            hiddenInput(name = "sort") { value = if (explicit) selection.sortKey else "" }
            hiddenInput(name = "dir") { value = if (explicit) selection.direction.queryValue else "" }
            block()
        }
    }

    /**
     * Fails with IllegalArgumentException when the spec has no search fields. The box is prefilled
     * with the current search, so resubmitting keeps it.
     */
    fun searchInput(form: FORM, placeholder: String = "Search", classes: String? = null) {
        require(spec.search.isNotEmpty()) { "Collection '${spec.id}' declares no search fields" }
        form.textInput(name = "q", classes = classes) {
            attributes["data-ipek-search-target"] = spec.id
            this.placeholder = placeholder
            value = selection.search
        }
    }

    fun filterSelect(
        form: FORM,
        key: String,
        options: List<Pair<String, String>>,
        label: String,
        allLabel: String = "All",
    ) {
        // The key must name a declared filter; otherwise require fails before any markup is added.
        val filter = requireNotNull(spec.filters.firstOrNull { it.key == key }) {
            "Collection '${spec.id}' declares no filter '$key'"
        }
        // Only the first selected value for this key decides which option is preselected.
        val current = selection.filters[filter.key]?.firstOrNull()
        form.label(classes = "field") {
            span(classes = "dim") { +label }
            select(classes = null) {
                name = filter.key
                attributes["data-ipek-filter-target"] = spec.id
                attributes["data-ipek-filter-key"] = filter.key
                // The empty-valued option stands for no filter and is selected when the selection
                // has no value for this key.
                option(classes = null) {
                    value = ""
                    if (current == null) selected = true
                    +allLabel
                }
                for ((optionValue, optionLabel) in options) {
                    // Each option is checked as it is rendered, so a bad value throws after
                    // earlier options have already been added to the select.
                    require(CollectionRules.TOKEN.matches(optionValue)) {
                        "Filter option '$optionValue' must be a bounded token"
                    }
                    option(classes = null) {
                        value = optionValue
                        if (optionValue == current) selected = true
                        +optionLabel
                    }
                }
            }
        }
    }

    fun variantSelect(
        form: FORM,
        variantId: String,
        options: List<Pair<String, String>>,
        label: String,
    ) {
        val variant = requireNotNull(spec.variant(variantId)) {
            "Collection '${spec.id}' declares no variant '$variantId'"
        }
        // Set equality lets options come in any order and allows repeats. Values [a, b, a] pass
        // for declared values {a, b}, while [a] fails.
        require(options.map { it.first }.toSet() == variant.values.toSet()) {
            "Variant '$variantId' options must cover exactly its declared values"
        }
        // getValue throws if the selection has no entry for this variant, so the selection must
        // hold a value for each declared variant. Unlike filters, there is no "All" option.
        val current = selection.variants.getValue(variant.id)
        form.label(classes = "field") {
            span(classes = "dim") { +label }
            select(classes = null) {
                name = variant.id
                attributes["data-ipek-variant-target"] = spec.id
                attributes["data-ipek-variant-key"] = variant.id
                for ((optionValue, optionLabel) in options) {
                    option(classes = null) {
                        value = optionValue
                        if (optionValue == current) selected = true
                        +optionLabel
                    }
                }
            }
        }
    }

    fun applyButton(form: FORM, label: String = "Apply", classes: String = "action") {
        form.submitInput(classes = classes) { value = label }
    }

    fun sortLink(scope: FlowContent, key: String, label: String, classes: String = "chip") {
        val sort = requireNotNull(spec.sort(key)) {
            "Collection '${spec.id}' declares no sort '$key'"
        }
        // Following the active sort's link flips its direction, e.g. ASC to DESC. An inactive sort
        // starts in its own default direction.
        val active = selection.sortKey == sort.key
        val direction = if (active) selection.direction.flipped() else sort.defaultDirection
        // Offset is reset to 0, so a new order always opens on the first page.
        scope.a(href = url(offset = 0, sortKey = sort.key, direction = direction), classes = if (active) "$classes accent" else classes) {
            attributes["data-ipek-sort-target"] = spec.id
            attributes["data-ipek-sort-key"] = sort.key
            attributes["data-ipek-sort-direction"] = direction.queryValue
            if (active) attributes["aria-current"] = "true"
            +label
        }
    }

    fun region(scope: FlowContent, classes: String = "collection", block: FlowContent.() -> Unit) {
        scope.section(classes = classes) {
            attributes["data-ipek-collection"] = spec.id
            attributes["data-ipek-contract"] = "1"
            attributes["data-ipek-page-size"] = spec.pageSize.toString()
            // rows.size is the count before any filtering, unlike the filtered count shown in the
            // result text.
            attributes["data-ipek-total"] = rows.size.toString()
            attributes["data-ipek-default-sort"] = spec.defaultSort
            attributes["data-ipek-default-dir"] = spec.defaultSortSpec.defaultDirection.queryValue
            if (spec.search.isNotEmpty()) attributes["data-ipek-search"] = "1"
            if (spec.filters.isNotEmpty()) {
                attributes["data-ipek-filters"] = spec.filters.joinToString(",") { it.key }
            }
            if (spec.variants.isNotEmpty()) {
                // A variant "range" with values 7d and 30d and default 7d is written as
                // "range=7d|30d#7d".
                attributes["data-ipek-variants"] = spec.variants.joinToString(",") { variant ->
                    "${variant.id}=${variant.values.joinToString("|")}#${variant.defaultValue}"
                }
            }
            // Each entry is key, kind and default direction joined by colons. Metric sorts add the
            // metric's selector id as a fourth part.
            attributes["data-ipek-sorts"] = spec.sorts.joinToString(",") { sort ->
                when (sort) {
                    is CollectionSort.Numeric -> "${sort.key}:number:${sort.defaultDirection.queryValue}"
                    is CollectionSort.Time -> "${sort.key}:time:${sort.defaultDirection.queryValue}"
                    is CollectionSort.Text -> "${sort.key}:text:${sort.defaultDirection.queryValue}"
                    is CollectionSort.Metric -> "${sort.key}:metric:${sort.defaultDirection.queryValue}:${sort.metric.selector.id}"
                }
            }
            if (spec.membership.isNotEmpty()) {
                attributes["data-ipek-membership"] = spec.membership.joinToString(",") { membership ->
                    when (membership) {
                        is CollectionMembership.MetricPositive ->
                            "positive:${membership.metric.id}:${membership.metric.selector.id}"
                    }
                }
            }
            // The caller's content runs first, so the count line, the empty notice and the pager
            // always come after the items.
            block()
            p(classes = "dim") {
                attributes["data-ipek-result-count"] = ""
                +resultCountText()
            }
            p(classes = "dim empty") {
                attributes["data-ipek-empty"] = ""
                // The notice is always emitted and only marked hidden while at least one row
                // passes the filters.
                if (result.filteredCount > 0) attributes["hidden"] = "hidden"
                +"No matching items."
            }
            nav(classes = "row") {
                attributes["data-ipek-pagination"] = ""
                // Both pager links are always rendered and are hidden when there is no previous or
                // next page.
                a(href = url(offset = result.previousOffset), classes = "pager") {
                    attributes["data-ipek-page-target"] = spec.id
                    attributes["data-ipek-page-step"] = "previous"
                    if (!result.hasPrevious) attributes["hidden"] = "hidden"
                    +"Previous"
                }
                a(href = url(offset = result.nextOffset), classes = "pager") {
                    attributes["data-ipek-page-target"] = spec.id
                    attributes["data-ipek-page-step"] = "next"
                    if (!result.hasNext) attributes["hidden"] = "hidden"
                    +"Next"
                }
            }
        }
    }

    fun <T : Tag> items(scope: T, block: T.(CollectionItem) -> Unit) {
        rendered.forEachIndexed { index, row ->
            // Ranks are 1-based and continue across pages unless publishing.
            scope.block(CollectionItem(this@Collection, row, if (host.publication) index + 1 else result.offset + index + 1))
        }
    }

    /**
     * With no matches, the count uses result.total, e.g. "Showing 0 of 42". Otherwise it shows the
     * visible range out of the filtered count, e.g. "Showing 21–30 of 57".
     */
    private fun resultCountText(): String = if (result.filteredCount == 0) {
        "Showing 0 of ${result.total}"
    } else {
        "Showing ${result.firstIndex}–${result.lastIndex} of ${result.filteredCount}"
    }

    /**
     * Any direction other than ASC is flipped to ASC.
     */
    private fun SortDirection.flipped(): SortDirection =
        if (this == SortDirection.ASC) SortDirection.DESC else SortDirection.ASC
}
