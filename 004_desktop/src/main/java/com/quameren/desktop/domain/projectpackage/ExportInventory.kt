/*
 * Gathers a project's workflows, workers, dashboards, document text, data tables with their byte
 * total, review rows, notes, running workflow ids and revision manifest into one value.
 */
package com.quameren.desktop.domain.projectpackage

import com.quameren.desktop.data.marketplace.projects.ProjectPackageTableRecord

/**
 * What a project package is built from.
 */
data class ExportInventory(
    val projectId: String,
    val projectName: String,
    val workflows: List<Workflow2>,
    val workers: List<Worker2>,
    val dashboards: List<Dashboard>,
    val document: String,
    val dataTables: List<ProjectPackageTableRecord>,
    val dataBytes: Long,
    val reviewRows: List<ReviewRow>,
    val notes: List<String>,
    val runningWorkflowIds: Set<String>,
    val revisions: ExportManifest,
) {
    /**
     * Recomputed on each read as the character count of document, so an empty document gives 0.
     */
    val documentBytes: Int get() = document.length
}
