/*
 * Holds a serializable summary of a project package's contents; every property has a default, so
 * decoding input that lacks a key falls back to false, an empty list or an empty summary.
 */
package com.quameren.desktop.data.marketplace.projects

import kotlinx.serialization.Serializable

@Serializable
data class ProjectPackageContents(
    val document: Boolean = false,
    val workflows: List<ProjectPackageWorkflowRecord> = emptyList(),
    val workers: List<ProjectPackageWorkerRecord> = emptyList(),
    val dashboards: List<ProjectPackageDashboardRecord> = emptyList(),
    val files: ProjectPackageFilesSummary = ProjectPackageFilesSummary(),
    val data: ProjectPackageDataSummary = ProjectPackageDataSummary(),
) {
    /**
     * Recomputed on each access, and as a getter with no backing field it is left out of the
     * serialized form.
     */
    val isEmpty: Boolean
        get() = !document && workflows.isEmpty() && dashboards.isEmpty() && files.count == 0 && !data.included
}
