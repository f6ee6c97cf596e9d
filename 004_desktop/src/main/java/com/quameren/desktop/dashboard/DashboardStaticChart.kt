/*
 * Describes one static chart: a title, optional detail text and its points.
 */
package com.quameren.desktop.dashboard

data class DashboardStaticChart(
    val title: String,
    val detail: String?,
    val points: List<DashboardStaticChartPoint>,
)
