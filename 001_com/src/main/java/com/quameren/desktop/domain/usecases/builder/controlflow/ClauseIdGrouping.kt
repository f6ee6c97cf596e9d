/*
 * Exposes predicate clauses as a Kotlin Grouping keyed by clause id, for eachCount, fold or
 * aggregate.
 */
package com.quameren.desktop.domain.usecases.builder.controlflow

import com.quameren.desktop.domain.models.builder.PredicateClause

internal class ClauseIdGrouping(private val source: Iterable<PredicateClause>) : Grouping<PredicateClause, String> {
    override fun sourceIterator(): Iterator<PredicateClause> = source.iterator()

    override fun keyOf(element: PredicateClause): String = element.id
}
