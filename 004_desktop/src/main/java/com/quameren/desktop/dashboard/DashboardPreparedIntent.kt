/*
 * Pairs an action id and its multi-valued parameters with the SDK plan, the prepared action and
 * the view context it was prepared for.
 */
package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.ActionResult

public data class DashboardPreparedIntent(
    val actionId: String,
    val parameters: Map<String, List<String>>,
    val plan: ActionResult.Plan,
    val prepared: DashboardPreparedAction,
    val expectedDataRevision: Long?,
    val viewIdentity: String,
    val returnState: DashboardReturnState?,
) {
}
