/*
 * Records a match flag, while the expected hash and current preparation stay private.
 */
package com.quameren.desktop.domain.usecases.builder

data class PreparedRunVerification(
  val matches: Boolean,
  private val expectedHash: String,
  private val current: WorkflowRunPreparation,
)
