/*
 * Holds the result of evaluating one clause as plain strings, serializable with
 * kotlinx.serialization.
 */
package com.quameren.desktop.domain.usecases.builder.controlflow

import kotlinx.serialization.Serializable

@Serializable
public data class ClauseEvaluationRecord(
    val clauseId: String,
    val operand: String,
    val operator: String,
    val status: String,
    val actual: BoundedOperandPreview? = null,
    val expected: BoundedOperandPreview? = null,
)
