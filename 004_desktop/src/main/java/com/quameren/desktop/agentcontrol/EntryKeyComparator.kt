package com.quameren.desktop.agentcontrol

import kotlin.comparisons.compareValues

/** Compares map entries by their String key, ascending. */
class EntryKeyComparator : Comparator<Map.Entry<String, *>> {
    /**
     * Keys compare with String.compareTo, so ordering is case-sensitive: "Z" sorts before "a".
     */
    override fun compare(a: Map.Entry<String, *>, b: Map.Entry<String, *>): Int =
        compareValues(a.key, b.key)
}
