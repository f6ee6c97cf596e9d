/*
 * Summarizes what a project package holds as a serializable record, with a check for whether it
 * holds nothing.
 */
package com.quameren.desktop.data.marketplace.projects

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoded input that lacks a key gets an empty value for it.
 */
@Serializable
data class ProjectPackageContents(
    val document: Boolean = false,
    val workflows: List<ProjectPackageWorkflowRecord> = emptyList(),
    val workers: List<ProjectPackageWorkerRecord> = emptyList(),
    val dashboards: List<ProjectPackageDashboardRecord> = emptyList(),
    val files: ProjectPackageFilesSummary = ProjectPackageFilesSummary(),
    val data: ProjectPackageDataSummary = ProjectPackageDataSummary(),
    val history: ProjectPackageFilesSummary = ProjectPackageFilesSummary(),
) {
    /**
     * Only the document flag, workflows, dashboards, file count and data flag decide emptiness;
     * workers and history are not checked.
     */
    fun isEmpty(): Boolean = !document &&
        workflows.isEmpty() &&
        dashboards.isEmpty() &&
        files.count == 0 &&
        !data.included
}
