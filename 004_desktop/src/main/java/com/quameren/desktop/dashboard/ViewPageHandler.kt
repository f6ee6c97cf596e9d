/*
 * Renders a dashboard page as HTML, or redirects when it can't. With no config, it sends the
 * browser to the sibling view/ path and keeps the original query string. If the requested page
 * isn't in the config, it redirects to app/ for the first listed page. Otherwise it turns the
 * notice id into at most one notice, cleans the query parameters, and builds the bootstrap HTML
 * with the request's script nonce.
 */
package com.quameren.desktop.dashboard

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.queryString
import io.ktor.server.response.header
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

class ViewPageHandler(
    private val dependencies: DashboardRouteDependencies,
) {
    suspend fun runHandler(routingContext: RoutingContext) {
        val call = routingContext.call
        val pageValue = call.parameters["page"].orEmpty()
        val rawQuery = call.request.queryString()
        // For example, query x=1 gives the tail ?x=1. An empty query adds nothing, so no bare ? is
        // appended.
        val queryTail = if (rawQuery.isNotEmpty()) "?$rawQuery" else ""
        val pageSource = DashboardRoutes.findConfig(dependencies)

        if (pageSource == null) {
            call.response.header(
                HttpHeaders.Location,
                "../view/${DashboardRoutes.encodePathSegment(pageValue)}$queryTail",
            )
            call.respondText(
                "",
                contentType = ContentType.Text.Plain,
                status = HttpStatusCode.TemporaryRedirect,
            )
            return
        }

        if (!pageSource.pages.contains(pageValue)) {
            // first() throws if the config lists no pages.
            val fallbackPage = pageSource.pages.first()
            call.response.header(
                HttpHeaders.Location,
                "../app/${DashboardRoutes.encodePathSegment(fallbackPage)}",
            )
            call.respondText(
                "",
                contentType = ContentType.Text.Plain,
                status = HttpStatusCode.TemporaryRedirect,
            )
            return
        }

        // Notice ids longer than 2000 characters are ignored.
        val noticeId = call.request.queryParameters["_ipek_notice"]
        // With no id, takeNotice is never called. A message it returns becomes one notice styled
        // "ok"; otherwise the notice list is empty.
        val actionMessage = when {
            noticeId == null -> null
            noticeId.length > 2_000 -> null
            else -> dependencies.takeNotice(noticeId)
        }
        // A missing token parameter is passed on as an empty string.
        val presentedToken = call.parameters["token"].orEmpty()
        val sanitizedParams = DashboardRoutes.sanitizeParams(
            call.request.queryParameters,
        )
        val html = DashboardRoutes.buildBootstrapJson(
            pageSource,
            presentedToken,
            pageValue,
            sanitizedParams,
            call.attributes[DashboardRoutes.scriptNonceKey],
            listOfNotNull(actionMessage?.let { DashboardShellNotice(it.message, "ok") }),
        )
        call.respondText(
            html,
            contentType = ContentType.Text.Html,
            status = HttpStatusCode.OK,
        )
    }
}
