/*
 * Records one worker that cannot run, with the dependency workers behind it, a reason and
 * per-input availability.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.InputAvailability

data class WorkflowExecutionBlocker(
    val workerId: String,
    val dependencyWorkerIds: Set<String>,
    val reason: String,
    val inputAvailability: Map<String, InputAvailability> = emptyMap(),
)
