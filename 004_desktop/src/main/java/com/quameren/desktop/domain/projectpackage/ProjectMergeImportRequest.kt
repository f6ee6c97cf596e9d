package com.quameren.desktop.domain.projectpackage

import java.io.File

/**
 * Request to merge a project package into an existing project.
 * @property appendTables Names of the package tables to append to.
 */
data class ProjectMergeImportRequest(
    val file: File,
    val expectedPackageSha256: String,
    val projectId: String,
    val activateDashboards: Boolean,
    val appendTables: Set<String>,
)
