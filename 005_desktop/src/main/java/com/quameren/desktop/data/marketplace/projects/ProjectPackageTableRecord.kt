/*
 * Serializable table record: only the name is required; owner, row count and columns default to
 * empty or zero.
 */
package com.quameren.desktop.data.marketplace.projects

import kotlinx.serialization.Serializable

@Serializable
data class ProjectPackageTableRecord(
    val name: String,
    val owner: String = "",
    val rows: Long = 0,
    val columns: List<String> = emptyList(),
)
