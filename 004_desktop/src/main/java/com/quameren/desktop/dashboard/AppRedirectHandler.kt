/*
 * Answers with a 307 redirect to a relative app/<page> URL. The page is the first one listed in
 * the found config. If no config is found, or its page list is empty, the first page from
 * resolvePages is used instead.
 */
package com.quameren.desktop.dashboard

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.header
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

class AppRedirectHandler(
    private val dependencies: DashboardRouteDependencies,
) {
    suspend fun runHandler(routingContext: RoutingContext) {
        val call = routingContext.call
        val pageSource = DashboardRoutes.findConfig(dependencies)
        // firstOrNull stops an empty config page list from throwing. The fallback's first() throws
        // if resolvePages returns an empty list.
        val targetPage = pageSource?.pages?.firstOrNull()
            ?: DashboardRoutes.resolvePages(dependencies).first()
        call.response.header(
            HttpHeaders.Location,
            "app/${DashboardRoutes.encodePathSegment(targetPage)}",
        )
        call.respondText(
            "",
            contentType = ContentType.Text.Plain,
            status = HttpStatusCode.TemporaryRedirect,
        )
    }
}
