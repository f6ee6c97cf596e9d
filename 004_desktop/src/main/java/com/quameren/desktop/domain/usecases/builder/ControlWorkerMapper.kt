/*
 * Wraps each ScheduledWorkerOutcome in a WorkerEvent carrying the workerId fixed at construction.
 */
package com.quameren.desktop.domain.usecases.builder

private class ControlWorkerMapper(
    private val workerId: String,
) : suspend (ScheduledWorkerOutcome) -> ExecutionEvent {
    override suspend fun invoke(input: ScheduledWorkerOutcome): ExecutionEvent =
        ExecutionEvent.WorkerEvent(workerId, input)
}
