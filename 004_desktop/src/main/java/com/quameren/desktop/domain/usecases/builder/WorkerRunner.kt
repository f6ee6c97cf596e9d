/*
 * Runs one worker by passing its workerId and the launch held in a Ready state to the supplied
 * runWorker function.
 */
package com.quameren.desktop.domain.usecases.builder

import kotlinx.coroutines.CoroutineScope

private class WorkerRunner(
    private val workerId: String,
    private val runWorker: suspend (workerId: String, launch: ScheduledWorkerLaunch) -> ScheduledWorkerOutcome,
    private val launch: LaunchState,
) : suspend (CoroutineScope) -> ScheduledWorkerOutcome {
    /**
     * Requires launch to be LaunchState.Ready; any other state makes the cast throw
     * ClassCastException.
     */
    override suspend fun invoke(scope: CoroutineScope): ScheduledWorkerOutcome =
        runWorker(workerId, (launch as LaunchState.Ready).launch)
}
