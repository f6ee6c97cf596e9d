package com.quameren.desktop.domain.projectpackage

import java.io.File

/**
 * Request to merge a package file into an existing project: the package [file], the SHA-256 the
 * caller expects the package to have, the target [projectId], whether dashboards should be
 * activated, and the tables whose rows should be appended.
 */
data class ProjectMergeImportRequest(
    val file: File,
    val expectedPackageSha256: String,
    val projectId: String,
    val activateDashboards: Boolean,
    val appendTables: Set<String>,
)
