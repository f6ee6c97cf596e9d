package com.quameren.desktop.data.marketplace.projects

import kotlinx.serialization.Serializable

/**
 * Aggregate stats for a project package.
 */
@Serializable
data class ProjectPackageFilesSummary(
    val count: Int = 0,
    val bytes: Long = 0L,
    /** Number of external files. */
    val externalCount: Int = 0,
    /** Number of pin files. */
    val pinCount: Int = 0,
)
