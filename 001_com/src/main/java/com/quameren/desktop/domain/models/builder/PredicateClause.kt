package com.quameren.desktop.domain.models.builder

import kotlinx.serialization.Serializable

/**
 * One test of a route path: an operand compared by an operator, with an expected literal where the
 * operator needs one.
 */
@Serializable
data class PredicateClause(
    val id: String,
    val operand: PredicateOperand,
    val operator: PredicateOperator,
    val expected: PredicateLiteral? = null,
    val textOptions: TextComparisonOptions? = null,
)
