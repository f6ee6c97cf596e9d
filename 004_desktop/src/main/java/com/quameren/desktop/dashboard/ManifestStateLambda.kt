package com.quameren.desktop.dashboard

private class ManifestStateLambda(private val session: DashboardSession) {
        suspend fun processState(request: DashboardActionRouteRequest): DashboardOutcome {
            // Availability is checked before the request reaches the builder.
            session.requireAvailable()
            return session.dashboardBuilder.submitRequest(request)
        }
    }
