/*
 * Relays each agent activity value from the service into the view model, suspending until the flow
 * ends or is cancelled.
 */
package com.quameren.desktop.plan

import com.quameren.desktop.mcp.IpekMcpPlanService

internal suspend fun collectAgentActivity(
    service: IpekMcpPlanService,
    viewModel: PlanViewModel,
) {
    service.activity.collect(viewModel::onAgentActivity)
}
