/*
 * Notes a concern about one worker; unlike blockers, warnings never set hasBlockers.
 */
package com.quameren.desktop.domain.usecases.builder

data class WorkflowExecutionWarning(
    val workerId: String,
    val dependencyWorkerIds: Set<String>,
    val reason: String,
)
