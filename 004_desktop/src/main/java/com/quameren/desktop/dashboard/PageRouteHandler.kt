/*
 * Passes each page request to DashboardRoutes.handlePageRequest with the shared presented flag,
 * using an empty page name when the path parameter is absent.
 */
package com.quameren.desktop.dashboard

import io.ktor.server.routing.RoutingContext
import java.util.concurrent.atomic.AtomicBoolean

class PageRouteHandler(
    private val dependencies: DashboardRouteDependencies,
    private val presented: AtomicBoolean,
) {
    suspend fun runSuspend(context: RoutingContext) {
        DashboardRoutes.handlePageRequest(context.call, dependencies, presented, context.call.parameters["page"].orEmpty())
    }
}
