/*
 * Orders strings by ascending index taken from the supplied map.
 */
package com.quameren.desktop.domain.models.builder

class IndexOrderComparator<T>(private val index: Map<String, Int>) : Comparator<String> {
    override fun compare(first: String, second: String): Int {
        // Strings missing from the map get Int.MAX_VALUE, so they sort after mapped ones and tie
        // with each other.
        val left  = index[first]  ?: Int.MAX_VALUE
        val right = index[second] ?: Int.MAX_VALUE
        return compareValues(left, right)
    }
}
