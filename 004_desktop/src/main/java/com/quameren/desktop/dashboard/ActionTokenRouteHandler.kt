/*
 * Serves a dashboard action request. It parses the JSON body and checks that actions are
 * available. It then passes the path id, the action value and the confirmation flag to runAction
 * and returns that outcome as JSON.
 */
package com.quameren.desktop.dashboard

import io.ktor.server.routing.RoutingContext
import com.quameren.desktop.dashboard.ActionOutcome.MessageOutcome
import com.quameren.desktop.dashboard.DashboardRoutes.findConfig
import com.quameren.desktop.dashboard.DashboardRoutes.receiveJsonBody
import com.quameren.desktop.dashboard.DashboardRoutes.respondJson

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

class ActionTokenRouteHandler(private val runner: DashboardRouteDependencies) {
    suspend fun runRoute(context: RoutingContext) {
        val dataSource = runner.data

        val call = context.call
        // A null body stops the handler here, before the availability check runs.
        val body = receiveJsonBody(call) ?: return
        // Actions need a data source and a config that allows them.
        if (dataSource == null || findConfig(runner)?.canAct != true) {
            respondJson(
                call,
                ActionOutcome.MessageOutcome(
                    "Action not available",
                    "Actions run only in the Brightfield app.",
                    false,
                    false,
                ),
            )
            return
        }

        // Reads the action from "bundle" and the confirmation from "freshData"; absent, null or
        // non-primitive values fall back to an empty string and false.
        val actionButton = ((body["bundle"] as? JsonPrimitive)?.contentOrNull) ?: ""
        val confirmed = ((body["freshData"] as? JsonPrimitive)?.booleanOrNull) ?: false
        val dashboardId = call.parameters["id"].orEmpty()
        respondJson(call, dataSource.runAction(dashboardId, actionButton, confirmed))
    }
}
