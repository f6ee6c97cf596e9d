package com.quameren.desktop.domain.projectpackage

/**
 * Guard revisions captured during gather, used to detect drift of the
 * exported sources.
 */
data class ExportRevisions(
    /** Workflow id → its updatedAt at gather, for the selected workflows. */
    val workflowUpdatedAt: Map<String, Long>,
    @JvmField val documentUpdatedAt: Long?,
    val documentHash: String?,
    /** Dashboard id → its data-revision at gather. */
    val dashboardSourceRevision: Map<String, String>,
    /** Dashboard id → content hash of the deployed definition at gather. */
    val dashboardSettingsHash: Map<String, String>,
)
