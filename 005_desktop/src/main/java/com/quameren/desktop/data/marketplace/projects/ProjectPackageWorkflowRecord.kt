/*
 * Serializable workflow record keyed by slug; id, name, workerCount and automation take their
 * defaults when missing from the input.
 */
package com.quameren.desktop.data.marketplace.projects

import kotlinx.serialization.Serializable

@Serializable
data class ProjectPackageWorkflowRecord(
    val slug: String,
    val id: String? = null,
    val name: String = "",
    val workerCount: Int = 0,
    val automation: Boolean = false,
)
