/*
 * Pairs a workflow step to run with the warnings gathered while preparing it.
 */
package com.quameren.desktop.dashboard

data class PreparedWorkflowAction(
    val step: DashboardActionStep.RunWorkflowStep,
    val warnings: List<String>,
)
