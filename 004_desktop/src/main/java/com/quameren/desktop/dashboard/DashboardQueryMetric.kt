package com.quameren.desktop.dashboard

/**
 * errorType defaults to null, so metrics without an error can omit it.
 */
data class DashboardQueryMetric(
    val index: Int,
    val label: String?,
    val durationMillis: Long,
    val rowCount: Int?,
    val truncated: Boolean?,
    val errorType: String? = null,
)
