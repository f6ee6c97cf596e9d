package com.quameren.desktop.domain.projectpackage

import java.io.File

/**
 * Request to import a package file as a new project: the package [file], the SHA-256 the caller
 * expects the package to have, the new project's name, its parent folder and whether dashboards
 * should be activated.
 */
data class ProjectImportRequest(
    val file: File,
    val expectedPackageSha256: String,
    val projectName: String,
    val parentFolder: String,
    val activateDashboards: Boolean,
)
