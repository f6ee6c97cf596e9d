package com.quameren.desktop.plan

/** What the overview shows of the project: titles of built dashboards and names of active schedules. */
data class PlanDetails(
    val dashboards: List<String> = emptyList(),
    val schedules: List<String> = emptyList(),
)
