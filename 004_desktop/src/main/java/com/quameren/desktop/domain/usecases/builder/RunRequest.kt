package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.RunSource
import com.quameren.workerplugin.sdk.TriggerExecutionContext
import java.io.File
import java.util.UUID

/** Request to run a workflow of a project. */
data class RunRequest(
  val runRequestId: String = UUID.randomUUID().toString(),
  val projectId: String,
  val projectRoot: File,
  val workflowId: String,
  val source: RunSource,
  /** Optional identifier of the client that sent the request. */
  val sourceClient: String? = null,
  val scheduleId: String? = null,
  val occurrenceId: String? = null,
  /** Workflow revision the caller expects, if any. */
  val expectedWorkflowRevision: String? = null,
  /** Run-spec hash the caller expects, if any. */
  val expectedRunSpecHash: String? = null,
  /** Authorization for a large fan-out run; null means none. */
  val largeFanOutAuthorization: LargeFanOutAuthorization? = null,
  /** Optional trigger context as JSON. */
  val triggerContextJson: String? = null,
  /** Optional trigger execution context. */
  val triggerExecutionContext: TriggerExecutionContext? = null,
  val timezoneRulesVersion: String? = null,
)
