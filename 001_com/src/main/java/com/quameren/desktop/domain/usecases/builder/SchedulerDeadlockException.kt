package com.quameren.desktop.domain.usecases.builder

/**
 * The scheduler found workers that can never start: each waits on a node that will not finish.
 * [blockedWorkerIds] are the waiting workers; [affectedNodeIds] are the nodes that get a diagnostic.
 */
class SchedulerDeadlockException(
    val blockedWorkerIds: List<String>,
    val affectedNodeIds: List<String>,
    message: String,
) : IllegalStateException(message)
