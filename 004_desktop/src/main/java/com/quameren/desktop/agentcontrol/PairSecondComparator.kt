package com.quameren.desktop.agentcontrol

import kotlin.comparisons.compareValues

/** Orders pairs by their second value, descending. */
class PairSecondComparator<A, B : Comparable<B>> : Comparator<Pair<A, B>> {
    /**
     * The arguments are swapped to get descending order, so 5 sorts before 3.
     */
    override fun compare(a: Pair<A, B>, b: Pair<A, B>): Int =
        compareValues(b.second, a.second)
}
