/*
 * Reads the page path parameter and passes it to handlePageRequest with the call, the dependencies
 * and the shared presented flag; that call builds the whole response.
 */
package com.quameren.desktop.dashboard

import io.ktor.server.routing.RoutingContext
import java.util.concurrent.atomic.AtomicBoolean

class InteractivePageRouteHandler(
    private val dependencies: DashboardRouteDependencies,
    private val presentedFlag: AtomicBoolean,
) {
    suspend fun runHandler(routingContext: RoutingContext) {
        val call = routingContext.call
        // A missing page parameter becomes an empty page name.
        val pageName = call.parameters["page"].orEmpty()
        DashboardRoutes.handlePageRequest(
            call,
            dependencies,
            presentedFlag,
            pageName,
        )
    }
}
