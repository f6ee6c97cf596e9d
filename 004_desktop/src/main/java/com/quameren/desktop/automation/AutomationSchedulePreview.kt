/*
 * Holds a computed preview of a workflow schedule: the normalized definition, the workflow and
 * schedule revisions and digests it was built against, its basis and expiry times, upcoming
 * occurrences, and the blockers, warnings and acknowledgements to present.
 */
package com.quameren.desktop.automation

import com.quameren.desktop.automation.model.WorkflowScheduleDefinition

data class AutomationSchedulePreview(
    val normalizedDefinition: WorkflowScheduleDefinition,
    val projectId: String,
    val workflowId: String,
    val workflowRevision: String,
    val expectedScheduleRevision: Long,
    val rulesDigest: String,
    val previewDigest: String,
    val previewBasisAt: Long,
    val previewExpiresAt: Long,
    val nextOccurrences: List<ScheduleOccurrencePreview>,
    val hardBlockers: List<String>,
    val warnings: List<String>,
    val requiredAcknowledgements: List<String>,
    val unattendedFanOutPolicyJson: String?
)
