/*
 * Carries a dashboard publication's result: routes, warnings, byte sizes, staleness flag, query
 * counts and per-dataset summaries.
 */
package com.quameren.desktop.dashboard

import kotlinx.serialization.Serializable

/**
 * Through kotlinx serialization, input may omit datasets, which then defaults to an empty list.
 */
@Serializable
data class DashboardPublicationSummary(
    val nonce: String,
    val routes: List<String>,
    val warnings: List<String>,
    val totalBytes: Long,
    val htmlBytes: Long,
    val assetBytes: Long,
    val runtimeAssetPath: String,
    val stale: Boolean,
    val maxRouteQueryCount: Int,
    val discoveryQueryCount: Int,
    val datasets: List<DashboardPublicationDatasetSummary> = emptyList(),
)
