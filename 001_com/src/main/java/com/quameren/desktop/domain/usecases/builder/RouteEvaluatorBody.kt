package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.usecases.builder.controlflow.RouteConditionEvaluator
import com.quameren.desktop.domain.usecases.builder.controlflow.RouteDecision
import com.quameren.desktop.domain.usecases.builder.controlflow.RouteInput

internal class RouteEvaluatorBody(
    private val evaluator: RouteConditionEvaluator,
    private val route: WorkflowControl.Route,
    private val source: RouteInput,
) {
    fun evaluateRoute(): RouteDecision {
        // Only RouteReady is accepted; any other RouteInput throws ClassCastException here.
        val readySource = source as RouteInput.RouteReady
        return evaluator.evaluate(route, readySource.snapshot.snapshot)
    }
}
