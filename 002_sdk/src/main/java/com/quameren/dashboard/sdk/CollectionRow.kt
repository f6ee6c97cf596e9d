package com.quameren.dashboard.sdk

/** A row plus its precomputed search text, filter tokens, sort values and metric values. */
public class CollectionRow internal constructor(
    public val id: String,
    public val row: Row,
    public val searchText: String,
    public val filterTokens: Map<String, Set<String>>,
    internal val sortValues: Map<String, CollectionSortValue>,
    /** Metric values by metric id, then by variant value. */
    public val metricValues: Map<String, Map<String, Double?>>,
)
