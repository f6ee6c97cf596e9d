package com.quameren.dashboard.sdk

/** Query state of a collection: search, filters, selected variants, sort and page offset. */
public data class CollectionSelection(
    val search: String,
    val filters: Map<String, List<String>>,
    val variants: Map<String, String>,
    val sortKey: String,
    val direction: SortDirection,
    val offset: Int,
) {
    /**
     * This is recomputed on every access, using the same normalization as the executor.
     */
    public val normalizedSearch: String get() = CollectionExecutor.normalizeSearch(search)
}
