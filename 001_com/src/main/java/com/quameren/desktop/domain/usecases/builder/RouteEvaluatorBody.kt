/*
 * Turns a ready RouteOutcome into the PathOutcome for its route: it unwraps the snapshot, converts
 * it with toRecord and hands the route and record to RouteEvaluator2.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.usecases.builder.controlflow.RouteEvaluator2
import com.quameren.desktop.domain.usecases.builder.controlflow.PathOutcome
import com.quameren.desktop.domain.usecases.builder.controlflow.RouteOutcome

internal class RouteEvaluatorBody(
    private val evaluator: RouteEvaluator2,
    private val route: WorkflowControl.Route,
    private val source: RouteOutcome,
) {
    fun evaluateRoute(): PathOutcome {
        // Only RouteReady is accepted; any other RouteOutcome throws ClassCastException here.
        val readySource = source as RouteOutcome.RouteReady
        // The PathOutcome is returned as RouteEvaluator2 gives it; nothing is cached between
        // calls.
        return evaluator.evaluateRoute(route, readySource.snapshot.toRecord())
    }
}
