package com.quameren.desktop.domain.projectpackage

/**
 * One dashboard in a project inventory's dashboard table. A dashboard that
 * could not be parsed is flagged by [error].
 *
 * @property runsWorkflows names of the project's workflows the dashboard
 *   runs.
 */
data class InventoryDashboard(
    val id: String,
    val title: String,
    val dataDashboard: Boolean,
    val settingsCount: Int,
    val secretCount: Int,
    val runsWorkflows: List<String>,
    val credentialLooking: List<String>,
    val error: String? = null,
)
