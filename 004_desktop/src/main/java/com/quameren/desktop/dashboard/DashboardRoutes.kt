package com.quameren.desktop.dashboard

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.header
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Ktor route handlers for the dashboard endpoints. */
object DashboardRoutes {

    /** Redirects (307) to the view of the first configured page. */
    class RedirectHandler(private val cfg: DashboardRouteDependencies) {
        suspend operator fun invoke(context: RoutingContext) {
            // The configured page list must not be empty, because `first()` throws on an empty
            // list. The `Location` value is relative, so the client resolves `view/<id>` against
            // the current path.
            context.call.response.header(HttpHeaders.Location, "view/" + pageIds(cfg).first())
            context.call.respondText("", ContentType.Text.Plain, HttpStatusCode.TemporaryRedirect)
        }
    }

    /** Opens the posted `url` (with its optional `bundle`) and responds with the outcome as JSON. */
    class OpenLinkHandler(private val cfg: DashboardRouteDependencies) {
        suspend operator fun invoke(context: RoutingContext) {
            val data = cfg.data
            val body = receiveJsonBody(context.call) ?: return
            // An object or array for `url` fails the `as?` cast, and a JSON null has no content,
            // so both end up as a null `url`.
            val url = (body["url"] as? JsonPrimitive)?.contentOrNull
            // A missing or non-primitive `bundle` is passed on as an empty string.
            val bundle = (body["bundle"] as? JsonPrimitive)?.contentOrNull ?: ""
            // A missing data service, a missing `url` and a `url` over 4096 characters all get the
            // same failure outcome rather than an error status.
            if (data == null || url == null || url.length > 4096) {
                respondJson(context.call, ActionOutcome.OpenedOutcome(false, "The link could not be opened."))
                return
            }
            // `openLink` runs on the IO pool rather than on a Ktor event-loop thread.
            val outcome = withContext(Dispatchers.IO) { data.openLink(url, bundle) }
            respondJson(context.call, outcome)
        }
    }

    /** Records the posted report through the data service and always answers `{}`. */
    class EventHandler2(private val cfg: DashboardRouteDependencies) {
        suspend operator fun invoke(context: RoutingContext) {
            val data = cfg.data
            val body = receiveJsonBody(context.call) ?: return
            // Without a config the report is parsed against an empty page list.
            val pages = findConfig(cfg)?.pages ?: emptyList()
            val payload = parseRenderReport(body, pages)
            // A failure to record the report is ignored; the response stays `{}` with 200.
            if (data != null && payload != null) {
                runCatching { data.acknowledgeNotice(payload) }
            }
            context.call.respondText("{}", ContentType.Application.Json, HttpStatusCode.OK)
        }
    }

    /** Serves the rendered style guide, or a 500 when its validation fails. */
    class StyleGuideHandler(private val cfg: DashboardRouteDependencies) {
        suspend operator fun invoke(context: RoutingContext) {
            val output = cfg.renderStyleGuide()
            if (output.validation.passed()) {
                context.call.respondText(output.html, ContentType.Text.Html, HttpStatusCode.OK)
            } else {
                context.call.respondText(
                    "style_guide_validation_failed",
                    ContentType.Text.Plain,
                    HttpStatusCode.InternalServerError,
                )
            }
        }
    }

    /** Serves the settings page; a missing provider or page answers 404 `settings_unavailable`. */
    class SettingsPageHandler(private val cfg: DashboardRouteDependencies) {
        suspend operator fun invoke(context: RoutingContext) {
            val html = cfg.settingsPage?.invoke()
            if (html == null) {
                context.call.respondText("settings_unavailable", ContentType.Text.Plain, HttpStatusCode.NotFound)
            } else {
                context.call.respondText(html, ContentType.Text.Html, HttpStatusCode.OK)
            }
        }
    }

}
