package com.quameren.desktop.domain.projectpackage

import com.quameren.desktop.data.marketplace.projects.ProjectPackageTableRecord

/**
 * Immutable, in-memory snapshot of what could be exported.
 *
 * [notes] are inventory-level messages gathered alongside the contents.
 */
data class ExportInventory(
    val projectId: String,
    val projectName: String,
    val workflows: List<InventoryWorkflow>,
    val workers: List<InventoryWorker>,
    val dashboards: List<InventoryDashboard>,
    val document: String,
    val dataTables: List<ProjectPackageTableRecord>,
    val dataBytes: Long,
    val reviewRows: List<EntryLoader>,
    val notes: List<String>,
    /** Workflows with an in-flight execution when the inventory was gathered. */
    val runningWorkflowIds: Set<String>,
    /** Guard revisions for drift detection. */
    val revisions: ExportRevisions,
    /** Run-history excerpt for [ExportSelection.includeRunHistory]. */
    val historyRuns: Int,
    @JvmField val historyFiles: Int,
    val historyBytes: Long,
) {
    /**
     * Counts UTF-16 chars of [document], not encoded bytes, so a character outside the Basic
     * Multilingual Plane counts as two; an empty document gives 0.
     */
    val documentLength: Int get() = document.length
}
