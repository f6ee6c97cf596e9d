/*
 * Describes one serializable comparison clause: a ref, operand and operator, plus an expected
 * literal and text options, which both default to null.
 */
package com.quameren.desktop.data.marketplace.workflows

import kotlinx.serialization.Serializable

@Serializable
data class PortablePredicateClause(
    val ref: String,
    val operand: PortablePredicateOperand,
    val operator: PortablePredicateOperator,
    val expected: PortablePredicateLiteral? = null,
    val textOptions: PortableTextComparisonOptions? = null,
)
