/*
 * Wraps one collection row with its rank and owning collection, and renders parts of it into
 * kotlinx.html output. The attributes map always marks the item and its id. In publication builds
 * it also carries the row's precomputed search text, filter tokens, sort values and metric values.
 * metricValue and metric both find the current variant in the collection's selection by the
 * metric's selector id.
 */
package com.quameren.dashboard.sdk

import kotlinx.html.FlowContent
import kotlinx.html.span

public class CollectionItem internal constructor(
    public val collection: Collection,
    public val entry: CollectionRow,
    public val rank: Int,
) {
    public val id: String get() = entry.id

    public val row: Row get() = entry.row

    /**
     * Item membership attributes; in publication builds they also carry the search text, filter tokens, sort values
     * and metric values of the item.
     */
    public val attributes: Map<String, String>
        get() = buildMap {
            put("data-ipek-item", "")
            put("data-ipek-id", entry.id)
            // Outside publication builds the map holds only the two entries above.
            if (!collection.host.publication) return@buildMap
            if (collection.spec.search.isNotEmpty()) put("data-ipek-search-text", entry.searchText)
            // Tokens are sorted before joining, so the value does not depend on set order; for
            // example {"red","blue"} gives "blue red".
            entry.filterTokens.forEach { (key, tokens) -> put("data-ipek-filter-$key", tokens.sorted().joinToString(" ")) }
            entry.sortValues.forEach { (key, value) ->
                when (value) {
                    is CollectionSortValue.Num -> value.value?.let { put("data-ipek-sort-$key", it.formatNumber()) }
                    is CollectionSortValue.Time -> value.value?.let { put("data-ipek-sort-$key", it.toString()) }
                    is CollectionSortValue.Text -> value.value?.let { put("data-ipek-sort-$key", it) }
                    is CollectionSortValue.Metric -> value.byVariant.forEach { (variant, metric) ->
                        metric?.let { put("data-ipek-sort-$key-$variant", it.formatNumber()) }
                    }
                }
            }
            entry.metricValues.forEach { (metricId, byVariant) ->
                byVariant.forEach { (variant, value) -> value?.let { put("data-ipek-metric-$metricId-$variant", it.formatNumber()) } }
            }
        }

    /**
     * getValue throws NoSuchElementException when the selection has no variant for the selector
     * id, while a missing metric or variant entry yields null.
     */
    public fun metricValue(metric: CollectionVariantMetric): Double? =
        entry.metricValues[metric.id]?.get(collection.selection.variants.getValue(metric.selector.id))

    /**
     * In publication builds renders every variant value in its own span and hides all but the selected one;
     * otherwise renders only the value of the selected variant.
     */
    public fun metric(
        scope: FlowContent,
        metric: CollectionVariantMetric,
        block: FlowContent.(Double?) -> Unit,
    ): Unit {
        // Membership is checked by identity, so an equal but distinct metric object fails.
        require(collection.spec.metrics.any { it === metric }) {
            "Metric '${metric.id}' is not declared on collection '${collection.spec.id}'"
        }
        if (!collection.host.publication) {
            scope.block(metricValue(metric))
            return
        }
        val selected = collection.selection.variants.getValue(metric.selector.id)
        for (value in metric.selector.values) {
            scope.span {
                attributes["data-ipek-variant-value"] = "${metric.selector.id}:$value"
                if (value != selected) attributes["hidden"] = "hidden"
                block(entry.metricValues[metric.id]?.get(value))
            }
        }
    }

    public fun rank(scope: FlowContent, classes: String = "num"): Unit {
        scope.span(classes) {
            attributes["data-ipek-rank"] = ""
            +rank.toString()
        }
    }

    /**
     * Whole finite numbers print without a fraction: 3.0 gives "3" and 2.5 gives "2.5". Infinities
     * and NaN fall back to toString.
     */
    private fun Double.formatNumber(): String = if (this == kotlin.math.round(this) && isFinite()) toLong().toString() else toString()
}
