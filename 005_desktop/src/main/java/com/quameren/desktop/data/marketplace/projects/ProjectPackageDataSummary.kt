/*
 * Serializable data summary: every field has a default, so an empty object decodes as not
 * included, zero bytes, no tables.
 */
package com.quameren.desktop.data.marketplace.projects

import kotlinx.serialization.Serializable

@Serializable
data class ProjectPackageDataSummary(
    val included: Boolean = false,
    val bytes: Long = 0,
    val tables: List<ProjectPackageTableRecord> = emptyList(),
)
