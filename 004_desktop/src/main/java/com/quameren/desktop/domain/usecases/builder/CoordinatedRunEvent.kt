/*
 * Bundles a RunRequest with its WorkflowExecutionState as one value.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.WorkflowExecutionState

data class CoordinatedRunEvent(
    val request: RunRequest,
    val executionState: WorkflowExecutionState,
)
