/*
 * Orders strings by ascending rank taken from the supplied map.
 */
package com.quameren.desktop.domain.models.builder

class RankOrderComparator<T>(private val rank: Map<String, Int>) : Comparator<String> {
    override fun compare(first: String, second: String): Int {
        // A missing rank becomes Int.MAX_VALUE, which puts that string last; two strings with no
        // rank compare equal.
        val left  = rank[first]  ?: Int.MAX_VALUE
        val right = rank[second] ?: Int.MAX_VALUE
        return compareValues(left, right)
    }
}
