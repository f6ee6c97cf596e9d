/*
 * Sorts ascending by nestingDepth, and equal depths compare as 0. Any argument that is not a
 * CompiledRoutePlan, null included, throws on the cast.
 */
package com.quameren.desktop.domain.usecases.builder.controlflow

/** Orders [CompiledRoutePlan]s by nesting depth. */
class NextIndexComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int =
        compareValues(
            (a as CompiledRoutePlan).nestingDepth,
            (b as CompiledRoutePlan).nestingDepth
        )
}
