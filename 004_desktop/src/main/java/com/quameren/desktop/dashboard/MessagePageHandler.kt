/*
 * Shows a one-shot action result looked up by the "message" route parameter, or a 410 page when
 * the lookup returns null. Both pages link back to the first resolved view, so resolvePages must
 * not be empty. Flags on the found message pick the link label and whether a settings link is
 * added.
 */
package com.quameren.desktop.dashboard

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import kotlin.collections.first

/** Renders the action result for the "message" parameter, or a Gone page when it is unknown. */
internal class MessagePageHandler(private val handler: DashboardRouteDependencies) {
    suspend fun runHandler(context: RoutingContext) {
        // A missing parameter becomes an empty string and is still passed to the lookup.
        val messageId = context.call.parameters["message"].orEmpty()
        val message = handler.actionMessage(messageId)
        if (message == null) {
            context.call.respondText(
                text = DashboardRoutes.renderDashboardPage(
                    "Message unavailable",
                    "This action result expired. Return to the dashboard to continue.",
                    "../asset/dashboard.css",
                    "../view/${DashboardRoutes.resolvePages(handler).first()}",
                ),
                contentType = ContentType.Text.Html,
                status = HttpStatusCode.Gone,
            )
            return
        }

        // For example, refresh=true with opensSettings=true but no settingsPage gives the label
        // "Refresh dashboard" and a null settings link. The settings link appears only when both
        // the flag and settingsPage are present.
        context.call.respondText(
            text = DashboardRoutes.renderDashboard(
                message.title,
                message.message,
                "../asset/dashboard.css",
                "../view/${DashboardRoutes.resolvePages(handler).first()}",
                if (message.refresh) "Refresh dashboard" else "Return to dashboard",
                if (message.opensSettings && handler.settingsPage != null) "../settings" else null,
            ),
            contentType = ContentType.Text.Html,
            status = HttpStatusCode.OK,
        )
    }
}
