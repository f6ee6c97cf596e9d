/*
 * One labelled numeric value shown as a point in a static chart.
 */
package com.quameren.desktop.dashboard

data class DashboardStaticChartPoint(
    val label: String,
    val value: Double,
)
