package com.quameren.desktop.domain.usecases.builder.controlflow

/** Result of evaluating path predicates: either a selected path or a failure. */
sealed interface PathOutcome {
    /**
     * Keeps the per-path results and evaluator version alongside the chosen path id.
     */
    data class Selected(
        val selectedPathId: String,
        val pathResults: List<PathEvaluation>,
        val evaluatorVersion: Int,
    ) : PathOutcome

    data class Failed(
        val code: PredicateErrorCode,
        val safeDetail: String,
    ) : PathOutcome
}
