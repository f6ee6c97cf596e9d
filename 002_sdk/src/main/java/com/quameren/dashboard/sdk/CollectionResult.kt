/*
 * Derives paging values for one page of filtered rows from offset and pageSize; total is kept as
 * passed in.
 */
package com.quameren.dashboard.sdk

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

public class CollectionResult internal constructor(
    public val filtered: List<CollectionRow>,
    public val offset: Int,
    public val pageSize: Int,
    public val total: Int,
) {
    public val filteredCount: Int get() = filtered.size
    public val page: List<CollectionRow> get() = filtered.drop(offset).take(pageSize)
    public val hasPrevious: Boolean get() = offset > 0
    public val hasNext: Boolean get() = offset + pageSize < filteredCount
    public val previousOffset: Int get() = (offset - pageSize).coerceAtLeast(0)
    public val nextOffset: Int get() = offset + pageSize
    /**
     * With 120 filtered rows, offset 50 and pageSize 50, the page holds rows 51-100, hasNext is
     * true, nextOffset is 100 and previousOffset is 0.
     */
    public val firstIndex: Int get() = if (filteredCount == 0) 0 else offset + 1
    public val lastIndex: Int get() = (offset + pageSize).coerceAtMost(filteredCount)
}
