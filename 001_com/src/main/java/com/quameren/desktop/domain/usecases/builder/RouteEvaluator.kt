/*
 * Runs route evaluation on the Default dispatcher by delegating to a new RouteEvaluatorBody built
 * from the same evaluator, route and source outcome.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.usecases.builder.controlflow.RouteEvaluator2
import com.quameren.desktop.domain.usecases.builder.controlflow.PathOutcome
import com.quameren.desktop.domain.usecases.builder.controlflow.RouteOutcome
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Evaluates a Route on the default dispatcher.
 */
internal class RouteEvaluator(
    private val evaluator: RouteEvaluator2,
    private val route: WorkflowControl.Route,
    private val source: RouteOutcome,
) {
    /**
     * Exceptions from the body, including the cast failure on a non-ready source, propagate to the
     * suspended caller.
     */
    suspend fun runEvaluation(): PathOutcome = withContext(Dispatchers.Default) {
        RouteEvaluatorBody(evaluator, route, source).evaluateRoute()
    }
}
