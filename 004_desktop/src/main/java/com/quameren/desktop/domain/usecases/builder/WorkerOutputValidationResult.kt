/*
 * Pairs a worker's output manifest with the issues found while validating it, and tells whether
 * any were found.
 */
package com.quameren.desktop.domain.usecases.builder

import androidx.compose.runtime.internal.StabilityInferred
import com.quameren.desktop.domain.models.builder.WorkerOutputManifest

@StabilityInferred(parameters = 0)
internal data class WorkerOutputValidationResult(
  val outputManifest: WorkerOutputManifest,
  val issues: List<WorkerOutputValidationIssue>,
) {
  val hasNoIssues: Boolean get() = issues.isEmpty()

  /**
   * Joins the issue messages with "; ", giving an empty string when the list is empty.
   */
  fun describeIssues(): String = issues.joinToString("; ") { it.message }
}
