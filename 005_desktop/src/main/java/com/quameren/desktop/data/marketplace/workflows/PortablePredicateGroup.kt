package com.quameren.desktop.data.marketplace.workflows

import kotlinx.serialization.Serializable

/** A single combinator applied to a flat list of clauses. */
@Serializable
data class PortablePredicateGroup(
    val combinator: PortablePredicateCombinator,
    val clauses: List<PortablePredicateClause> = emptyList(),
)
