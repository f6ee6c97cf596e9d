/*
 * Requires the dashboard first, then forwards the route request to the session's action dispatcher
 * and returns its outcome.
 */
package com.quameren.desktop.dashboard

internal class ManifestStateLambda(private val session: DashboardSession) {
        suspend fun processState(request: DashboardActionRouteRequest): DashboardOutcome {
            session.requireDashboard()
            return session.actionDispatcher.submitRequest(request)
        }
    }
