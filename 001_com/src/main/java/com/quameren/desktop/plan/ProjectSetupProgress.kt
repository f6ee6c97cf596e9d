package com.quameren.desktop.plan

// Live project readiness: the titles of the dashboards published in the project
// and the names of the automations that are turned on.
data class ProjectSetupProgress(
    val activeDashboards: List<String> = emptyList(),
    val activeAutomations: List<String> = emptyList(),
)
