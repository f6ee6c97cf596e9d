package com.quameren.desktop.domain.models.builder

import com.quameren.workerplugin.sdk.domain.WorkerConfig

/** Replaces the config of worker [workerId]; an unknown id leaves the workflow as it is. */
fun Workflow.updateWorkerConfig(workerId: String, config: WorkerConfig): Workflow =
    if (workers.none { it.id == workerId }) this
    else copy(workers = workers.map { if (it.id == workerId) it.copy(config = config) else it }, updatedAt = System.currentTimeMillis())

/**
 * Sets the run parameter [name] to [value] on every worker whose config already holds a parameter
 * of that name; a name no worker holds leaves the workflow as it is.
 */
fun Workflow.updateRunParameter(name: String, value: Int): Workflow =
    if (workers.none { name in it.config.parameters }) this
    else copy(
        workers = workers.map { worker ->
            if (name in worker.config.parameters) {
                worker.copy(config = worker.config.copy(parameters = worker.config.parameters + (name to value)))
            } else worker
        },
        updatedAt = System.currentTimeMillis(),
    )
