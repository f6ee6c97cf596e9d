/*
 * Wraps each ExecutionDecision in a RouteEvent tagged with the controlId fixed at construction.
 */
package com.quameren.desktop.domain.usecases.builder

private class ControlFailureMapper(
    private val controlId: String,
) : suspend (ExecutionDecision) -> ExecutionEvent {
    override suspend fun invoke(input: ExecutionDecision): ExecutionEvent =
        ExecutionEvent.RouteEvent(controlId, input)
}
