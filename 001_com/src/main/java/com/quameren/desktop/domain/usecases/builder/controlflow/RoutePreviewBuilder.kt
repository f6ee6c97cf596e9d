/*
 * Builds a route preview: a resolver first checks whether the route's source is ready, and only a
 * ready snapshot goes to the second evaluator, whose result is trimmed to a 64-entry budget. Every
 * other outcome yields a preview with the revision, a failure code and a detail, but no
 * fingerprint or evaluation.
 */
package com.quameren.desktop.domain.usecases.builder.controlflow

import com.quameren.desktop.domain.models.builder.WorkflowControl

class RoutePreviewBuilder(
    private val sourceResolver: RouteEvaluator,
    private val evaluator: RouteEvaluator2 = RouteEvaluator2(),
) {
    fun buildPreview(route: WorkflowControl.Route, includeDetails: Boolean): RoutePreview {
        val rev = RouteRevisions.revisionOf(route)
        return when (val o = sourceResolver.evaluateRoute(route)) {
            is RouteOutcome.RouteReady -> {
                val (committed, stopped) = truncateEvaluation(
                    evaluator.evaluateRoute(route, o.snapshot.toRecord(), includeDetails)
                )
                RoutePreview(rev, o.snapshot.sourceFingerprint, committed, truncated = stopped)
            }
            is RouteOutcome.RouteWaiting -> RoutePreview(rev, null, null, "SOURCE_WAITING", "Source is not ready.")
            is RouteOutcome.RouteUnavailable -> RoutePreview(rev, null, null, o.code, o.safeDetail)
            is RouteOutcome.RouteInvalidPortContract -> RoutePreview(
                rev, null, null, "INVALID_PORT_CONTRACT", o.safeViolations.joinToString("; "),
            )
            is RouteOutcome.RouteInvalidStructuredContract -> RoutePreview(
                rev, null, null, "INVALID_STRUCTURED_CONTRACT", o.safeViolations.joinToString("; "),
            )
            is RouteOutcome.RouteFailed -> RoutePreview(rev, null, null, o.code, o.safeDetail)
        }
    }

    // Keeps at most 64 entries (one per path plus its clauses); the selected path is always kept, without clauses.
    private fun truncateEvaluation(outcome: PathOutcome): Pair<PathOutcome, Boolean> {
        // Outcomes other than Selected pass through unchanged and are never flagged as truncated.
        if (outcome !is PathOutcome.Selected) return outcome to false
        val kept = ArrayList<PathEvaluation>()
        var budget = 64
        for (pe in outcome.pathResults) {
            if (budget <= 0) break
            // Taking budget minus one clauses reserves the path's own entry; with 64 left and 70
            // clauses, 63 are kept and the budget reaches 0.
            val clauses = pe.clauses.take(budget - 1)
            budget -= 1 + clauses.size
            kept += pe.copy(clauses = clauses)
        }
        val sel = outcome.pathResults.firstOrNull { it.pathId == outcome.selectedPathId }
        // If the selected path fell past the budget, it replaces the last kept path, so the count
        // does not grow; paths A (70 clauses) and selected B leave only B, without clauses.
        if (sel != null && kept.none { it.pathId == outcome.selectedPathId }) {
            if (kept.isNotEmpty()) kept.removeLast()
            kept += sel.copy(clauses = emptyList())
        }
        // The flag compares the untrimmed entry count with 64, so the 71 entries above report
        // true.
        val total = outcome.pathResults.sumOf { 1 + it.clauses.size }
        return outcome.copy(pathResults = kept) to (total > 64)
    }
}
