/*
 * Describes a whole static dashboard: headings, metric cards, an optional chart, panels and
 * tables, where only subtitle and chart may be null.
 */
package com.quameren.desktop.dashboard

data class DashboardStaticDefinition(
    val title: String,
    val subtitle: String?,
    val eyebrow: String,
    val metrics: List<DashboardStaticMetric>,
    val chart: DashboardStaticChart?,
    val panels: List<DashboardStaticPanel>,
    val tables: List<DashboardStaticTable>,
)
