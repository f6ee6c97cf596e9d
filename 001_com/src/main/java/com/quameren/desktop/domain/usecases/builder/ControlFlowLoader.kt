/*
 * Runs the injected evaluator's evaluateRoute for one route on the IO dispatcher and returns the
 * RouteOutcome it produces.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.usecases.builder.controlflow.RouteOutcome
import com.quameren.desktop.domain.usecases.builder.controlflow.RouteEvaluator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Resolves the input of a Route on the IO dispatcher, interruptibly.
 */
internal class ControlFlowLoader(
    private val routeSource: RouteEvaluator,
    private val route: WorkflowControl.Route,
) {
    /**
     * If the calling coroutine is cancelled, runInterruptible interrupts the blocked thread and
     * the call ends with CancellationException.
     */
    suspend fun runSelection(): RouteOutcome = runInterruptible(Dispatchers.IO) {
        routeSource.evaluateRoute(route)
    }
}
