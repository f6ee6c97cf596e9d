/*
 * Confirms a preview by pinning its digest, basis time and the expected schedule and workflow
 * revisions.
 */
package com.quameren.desktop.automation

data class SchedulePreviewAcknowledgement(
    val confirmPreview: Boolean,
    val previewDigest: String,
    val previewBasisAt: Long,
    val expectedScheduleRevision: Long,
    val expectedWorkflowRevision: String
)
