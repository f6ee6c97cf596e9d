package com.quameren.desktop.domain.models.builder

import kotlinx.serialization.Serializable

/** A single combinator applied to a flat list of clauses. */
@Serializable
data class PredicateGroup(
    val combinator: PredicateCombinator,
    val clauses: List<PredicateClause> = emptyList(),
)
