/*
 * Each status names its dashboard id; Activated also lists missing grants, SettingsRequired lists
 * names, and the other three carry a message.
 */
package com.quameren.desktop.dashboard

sealed interface DashboardStatus {
    data class Activated(
        val dashboardId: String,
        val missingGrants: List<String>,
    ) : DashboardStatus

    data class BuildFailed(val dashboardId: String, val message: String) : DashboardStatus

    data class NeedsData(val dashboardId: String, val message: String) : DashboardStatus

    data class SettingsRequired(val dashboardId: String, val names: List<String>) : DashboardStatus

    data class ViewCheckFailed(val dashboardId: String, val message: String) : DashboardStatus
}
