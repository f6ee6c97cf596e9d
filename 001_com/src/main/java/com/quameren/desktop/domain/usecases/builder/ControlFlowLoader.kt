package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.usecases.builder.controlflow.RouteInput
import com.quameren.desktop.domain.usecases.builder.controlflow.RouteInputResolver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Resolves the input of a Route on the IO dispatcher, interruptibly.
 */
internal class ControlFlowLoader(
    private val routeSource: RouteInputResolver,
    private val route: WorkflowControl.Route,
) {
    /**
     * runInterruptible turns coroutine cancellation into a thread interrupt, so a blocking resolve
     * can be stopped.
     */
    suspend fun runSelection(): RouteInput = runInterruptible(Dispatchers.IO) {
        routeSource.resolve(route)
    }
}
