/*
 * Tags each ScheduledWorkerOutcome with the workerId given at construction, producing a (workerId,
 * outcome) pair.
 */
package com.quameren.desktop.domain.usecases.builder

private class WorkerResultPairer(
    private val workerId: String,
) : suspend (ScheduledWorkerOutcome) -> Pair<String, ScheduledWorkerOutcome> {
    override suspend fun invoke(input: ScheduledWorkerOutcome): Pair<String, ScheduledWorkerOutcome> = workerId to input
}
