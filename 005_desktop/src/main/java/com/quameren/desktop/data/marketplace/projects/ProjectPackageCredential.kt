package com.quameren.desktop.data.marketplace.projects

import kotlinx.serialization.Serializable

/**
 * One credential entry of a project package.
 */
@Serializable
data class ProjectPackageCredential(
    val workflowSlug: String? = null,
    val dashboardId: String? = null,
    val worker: String? = null,
    val paramPath: List<String> = emptyList(),
    val label: String = "",
    val description: String = "",
    val required: Boolean = true,
)
