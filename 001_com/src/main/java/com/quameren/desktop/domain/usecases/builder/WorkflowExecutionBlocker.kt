/*
 * Pairs a worker id with the ids it depends on and a reason string.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.InputAvailability

/**
 * When no per-input detail is given, inputAvailability defaults to an empty map.
 */
data class WorkflowExecutionBlocker(
    val workerId: String,
    val dependencyWorkerIds: Set<String>,
    val reason: String,
    val inputAvailability: Map<String, InputAvailability> = emptyMap(),
)
