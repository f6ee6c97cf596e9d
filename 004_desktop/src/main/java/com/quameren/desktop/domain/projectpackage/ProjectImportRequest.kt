package com.quameren.desktop.domain.projectpackage

import java.io.File

/**
 * Request to import a project package into a new project.
 * @property expectedPackageSha256 Expected SHA-256 of the whole package.
 */
data class ProjectImportRequest(
    val file: File,
    val expectedPackageSha256: String,
    val projectName: String,
    val parentFolder: String,
    val activateDashboards: Boolean,
)
