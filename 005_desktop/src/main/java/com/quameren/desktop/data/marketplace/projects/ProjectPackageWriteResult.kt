package com.quameren.desktop.data.marketplace.projects

import java.io.File

/**
 * Result of writing a project package.
 */
data class ProjectPackageWriteResult(
    val file: File,
    val manifest: ProjectPackageManifest,
    val bytes: Long,
    val sha256: String,
)
