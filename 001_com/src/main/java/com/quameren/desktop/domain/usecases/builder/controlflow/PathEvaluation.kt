/*
 * Outcome of evaluating one path: its status plus clause evaluations, empty by default.
 */
package com.quameren.desktop.domain.usecases.builder.controlflow

data class PathEvaluation(
    val pathId: String,
    val status: PathStatus,
    val clauses: List<ClauseEvaluation> = emptyList(),
)
