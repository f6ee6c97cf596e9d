/*
 * Looks up a pending confirmation through the dependencies using the "intent" route parameter. An
 * unknown intent gets a 410 page that links back to the first resolved view. A known intent
 * renders the confirmation page with a return target. Both branches require resolvePages to return
 * a non-empty list, because first() throws on an empty one.
 */
package com.quameren.desktop.dashboard

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import kotlin.collections.first

/** Renders the confirmation page for the "intent" parameter, or a Gone page when it is unknown. */
internal class ConfirmationPageHandler(private val handler: DashboardRouteDependencies) {
    suspend fun runHandler(context: RoutingContext) {
        // A missing parameter becomes an empty string, which is passed to the lookup rather than
        // rejected.
        val intent = context.call.parameters["intent"].orEmpty()
        val confirmation = handler.confirmation(intent)
        if (confirmation == null) {
            context.call.respondText(
                text = DashboardRoutes.renderDashboardPage(
                    "Confirmation unavailable",
                    "This confirmation expired or was already used. Refresh the dashboard and try again.",
                    "../asset/dashboard.css",
                    "../view/${DashboardRoutes.resolvePages(handler).first()}",
                ),
                contentType = ContentType.Text.Html,
                status = HttpStatusCode.Gone,
            )
            return
        }
        // The first page of a found config wins, and resolvePages is used only when the config or
        // its pages are null. An empty pages list throws instead of falling back. This target is a
        // bare page name, unlike the "../view/" link above.
        val viewReturnTarget = DashboardRoutes.findConfig(handler)?.pages?.first() ?: DashboardRoutes.resolvePages(handler).first()
        context.call.respondText(
            text = DashboardRoutes.renderConfirm(confirmation, viewReturnTarget),
            contentType = ContentType.Text.Html,
            status = HttpStatusCode.OK,
        )
    }
}
