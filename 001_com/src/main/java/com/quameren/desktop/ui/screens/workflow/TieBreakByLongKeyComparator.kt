/*
 * Orders builder items by a wrapped comparator and breaks ties by sortKey in descending order,
 * since the fallback swaps its arguments.
 */
package com.quameren.desktop.ui.screens.workflow

import com.quameren.desktop.domain.usecases.builder.BuilderItem

class TieBreakByLongKeyComparator(private val comparator: Comparator<BuilderItem>) : Comparator<BuilderItem> {
    override fun compare(o: BuilderItem, o1: BuilderItem): Int {
        val comparatorRes = comparator.compare(o, o1)
        if (comparatorRes != 0) return comparatorRes
        return compareValues(o1.sortKey(), o.sortKey())
    }
}
