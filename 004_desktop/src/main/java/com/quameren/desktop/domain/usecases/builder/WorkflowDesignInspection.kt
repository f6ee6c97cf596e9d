/*
 * Groups a workflow's validation result, its execution plan and the inspected input ports into one
 * value.
 */
package com.quameren.desktop.domain.usecases.builder

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
data class WorkflowDesignInspection(
  val validation: WorkflowValidationResult,
  val executionPlan: WorkflowExecutionPlan,
  val inputPorts: List<WorkflowInputPortInspection>,
)
