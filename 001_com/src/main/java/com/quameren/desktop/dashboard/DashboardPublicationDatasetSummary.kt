/*
 * Holds one dataset's id, title, row count, byte size and column names, serializable with
 * kotlinx.serialization.
 */
package com.quameren.desktop.dashboard

import kotlinx.serialization.Serializable

@Serializable
data class DashboardPublicationDatasetSummary(
    val id: String,
    val title: String,
    val rows: Int,
    val bytes: Long,
    val columns: List<String>,
)
