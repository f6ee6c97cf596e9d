package com.quameren.desktop.data.marketplace.projects

import kotlinx.serialization.Serializable

/**
 * A single file entry within a project package.
 */
@Serializable
data class ProjectPackageEntry(
    /** Relative path of the file within the package. */
    val path: String,
    /** SHA-256 of the file content. */
    val sha256: String,
    /** File size in bytes. */
    val bytes: Long,
)
