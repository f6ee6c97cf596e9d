package com.quameren.dashboard.sdk

/**
 * The state of one dashboard view.
 *
 * [filters] must not use any of the [RESERVED_QUERY_KEYS], which carry
 * [search], [sort], [direction] and [offset] on the URL.
 */
data class ViewState(
        val page: String = "",
        val sort: String? = null,
        val direction: SortDirection = SortDirection.ASC,
        val filters: Map<String, List<String>> = emptyMap(),
        /** Zero-based row offset. */
        val offset: Int = 0,
        val search: String? = null
) {
        init {
                // A negative offset throws IllegalArgumentException, both on construction and on
                // copy().
                require(offset >= 0) { "Dashboard offset cannot be negative" }
                // Filter keys share the URL with search, sort, direction and offset, so a filter
                // named "q" or "sort" would clash with them.
                require(filters.keys.none { it in RESERVED_QUERY_KEYS }) {
                        "Dashboard filters cannot use the reserved keys ${RESERVED_QUERY_KEYS.joinToString()}"
                }
        }

        companion object {
                const val QUERY_SEARCH = "q"
                const val QUERY_SORT = "sort"
                const val QUERY_DIRECTION = "dir"
                const val QUERY_OFFSET = "offset"

                val RESERVED_QUERY_KEYS: Set<String> =
                        setOf(QUERY_SEARCH, QUERY_SORT, QUERY_DIRECTION, QUERY_OFFSET)
        }
}
