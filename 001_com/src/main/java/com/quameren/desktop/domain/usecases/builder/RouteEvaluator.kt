package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.usecases.builder.controlflow.RouteConditionEvaluator
import com.quameren.desktop.domain.usecases.builder.controlflow.RouteDecision
import com.quameren.desktop.domain.usecases.builder.controlflow.RouteInput
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Evaluates a Route on the default dispatcher.
 */
internal class RouteEvaluator(
    private val evaluator: RouteConditionEvaluator,
    private val route: WorkflowControl.Route,
    private val source: RouteInput,
) {
    /**
     * Runs on the Default dispatcher, off the caller's thread, with a new body for each call.
     */
    suspend fun runEvaluation(): RouteDecision = withContext(Dispatchers.Default) {
        RouteEvaluatorBody(evaluator, route, source).evaluateRoute()
    }
}
