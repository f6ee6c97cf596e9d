/*
 * Holds the result of evaluating one clause: its id, status and optionally the actual value seen.
 */
package com.quameren.desktop.domain.usecases.builder.controlflow

data class ClauseEvaluation(
    val clauseId: String,
    val status: ClauseStatus,
    val actual: OptionalValue? = null,
)
