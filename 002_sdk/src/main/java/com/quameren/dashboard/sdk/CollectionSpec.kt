/*
 * Checks a row collection's manifest once, at construction, so any CollectionSpec that exists has
 * a declared default sort, unique keys and in-range paging limits. Metrics, metric sorts and
 * membership rules must refer to the very variant and metric instances held in this spec's lists.
 * The lookup members below rely on these checks.
 */
package com.quameren.dashboard.sdk

/**
 * The complete, bounded manifest contract for one row collection.
 */
public class CollectionSpec(
    public val id: String,
    public val rowId: CollectionField.Text,
    public val search: List<CollectionField.Text> = emptyList(),
    public val variants: List<CollectionVariant> = emptyList(),
    public val metrics: List<CollectionVariantMetric> = emptyList(),
    public val filters: List<CollectionFilter> = emptyList(),
    public val sorts: List<CollectionSort>,
    public val defaultSort: String,
    public val pageSize: Int = 50,
    public val maxRows: Int = 2_000,
    public val membership: List<CollectionMembership> = emptyList(),
) {
    init {
        CollectionRules.requireKey(id, "collection")
        require(sorts.isNotEmpty()) { "Collection '$id' needs at least one sort" }
        // Comparing the distinct count with the list size rejects any duplicate: sort keys [name,
        // name] give 1 against 2 and fail.
        require(sorts.map(CollectionSort::key).distinct().size == sorts.size) {
            "Collection '$id' sort keys must be unique"
        }
        require(sorts.any { it.key == defaultSort }) {
            "Collection '$id' default sort '$defaultSort' is not declared"
        }
        // Filter keys and variant ids share one namespace, so a filter and a variant cannot use
        // the same key.
        val controlKeys = filters.map(CollectionFilter::key) +
            variants.map(CollectionVariant::id)
        require(controlKeys.distinct().size == controlKeys.size) {
            "Collection '$id' filter keys and variant ids must be unique"
        }
        val metricIds = metrics.map(CollectionVariantMetric::id)
        require(metricIds.distinct().size == metrics.size) {
            "Collection '$id' metric ids must be unique"
        }
        // The === check needs the selector to be the same object passed in variants, so an equal
        // variant built separately fails.
        metrics.forEach { metric ->
            require(variants.any { it === metric.selector }) {
                "Collection '$id' metric '${metric.id}' uses an undeclared variant"
            }
        }
        sorts.filterIsInstance<CollectionSort.Metric>().forEach { sort ->
            require(metrics.any { it === sort.metric }) {
                "Collection '$id' sort '${sort.key}' uses an undeclared metric"
            }
        }
        membership.forEach { rule ->
            when (rule) {
                is CollectionMembership.MetricPositive ->
                    require(metrics.any { it === rule.metric }) {
                        "Collection '$id' membership uses an undeclared metric"
                    }
            }
        }
        // The defaults of 50 and 2000 lie inside these ranges.
        require(pageSize in 1..500) { "Collection '$id' page size must be 1-500" }
        require(maxRows in 1..10_000) { "Collection '$id' maxRows must be 1-10000" }
    }

    /**
     * The first call cannot throw, since init requires defaultSort to match a declared sort key.
     */
    public val defaultSortSpec: CollectionSort get() = sorts.first { it.key == defaultSort }
    /**
     * Sort keys are unique, so at most one sort can match.
     */
    public fun sort(key: String): CollectionSort? = sorts.firstOrNull { it.key == key }
    public fun variant(id: String): CollectionVariant? = variants.firstOrNull { it.id == id }
}
