/*
 * One validation problem found in a worker's output, tied to its worker and output port.
 */
package com.quameren.desktop.domain.usecases.builder

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
internal data class WorkerOutputValidationIssue(
  val code: OutputValidationIssue,
  val workerId: String,
  val outputPortId: String,
  val message: String,
)
