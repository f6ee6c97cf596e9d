/*
 * Serializable dashboard record: only id is required, so kotlinx decoding fills any missing fields
 * with their defaults.
 */
package com.quameren.desktop.data.marketplace.projects

import kotlinx.serialization.Serializable

@Serializable
data class ProjectPackageDashboardRecord(
    val id: String,
    val title: String = "",
    val dataDashboard: Boolean = false,
    val runsWorkflows: List<String> = emptyList(),
)
