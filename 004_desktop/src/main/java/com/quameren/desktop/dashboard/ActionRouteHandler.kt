/*
 * Handles a dashboard action POST in one of two ways, chosen by the Content-Type header. JSON
 * requests go to the data source's runActionWithData only when a source exists, the body parses as
 * a view request and the config allows acting. Otherwise they get a fixed invalid-request message
 * as JSON. Form requests are capped at 64 KiB and passed to handleAction. Each outcome then
 * becomes a 303 redirect to a page, confirm or message route.
 */
package com.quameren.desktop.dashboard

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.header
import io.ktor.server.request.receiveChannel
import io.ktor.server.response.header
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import com.quameren.desktop.dashboard.ActionOutcome.MessageOutcome
import com.quameren.desktop.dashboard.DashboardRoutes.findConfig
import com.quameren.desktop.dashboard.DashboardRoutes.receiveJsonBody
import com.quameren.desktop.dashboard.DashboardRoutes.respondJson
import io.ktor.utils.io.readRemaining
import kotlinx.io.readByteArray

class ActionRouteHandler(
    private val dependencies: DashboardRouteDependencies,
) {
    @Suppress("TooGenericExceptionCaught")
    suspend fun runSuspend(context: RoutingContext) {
        val call = context.call
        // A missing header makes the null-safe comparison false, so the request is treated as a
        // form post; a value such as "application/json; charset=utf-8" still matches through
        // startsWith.
        val dataAction = call.request.header(HttpHeaders.ContentType)?.startsWith("application/json") == true
        if (dataAction) {
            val source = dependencies.data
            // A null body ends the handler here with no further response from this method.
            val body = DashboardRoutes.receiveJsonBody(call) ?: return
            // Parse failures become null instead of throwing, so they fall into the
            // invalid-request message below.
            val request = runCatching { DashboardRoutes.parseViewRequest(body) }.getOrNull()
            val outcome =
                if (source != null && request != null && DashboardRoutes.findConfig(dependencies)?.canAct == true) {
                    source.runActionWithData(call.parameters["id"].orEmpty(), request)
                } else {
                    MessageOutcome("Action not completed", "The action request is invalid. Refresh and try again.", true, false)
                }
            DashboardRoutes.respondJson(call, outcome)
            return
        }
        // Form bodies larger than 64 KiB are rejected.
        call.request.header(HttpHeaders.ContentLength)?.toLongOrNull()?.let { longValue ->
            if (longValue > 65_536L) {
                call.respondText("request_too_large", ContentType.Text.Plain, HttpStatusCode.PayloadTooLarge)
                return
            }
        }
        // Read one byte past the limit so an oversized body without a length header is still detected.
        val bodyBytes = call.receiveChannel().readRemaining(65_537L)
        val rawBody = bodyBytes.readByteArray()
        if (rawBody.size > 65_536L) {
            call.respondText("request_too_large", ContentType.Text.Plain, HttpStatusCode.PayloadTooLarge)
            return
        }
        when (
            val outcome =
                dependencies.handleAction(
                    DashboardActionRouteRequest(
                        actionId = call.parameters["id"].orEmpty(),
                        encodedFormBody = rawBody.toString(Charsets.UTF_8),
                    ),
                )
        ) {
            is DashboardOutcome.Redirect -> {
                val pages = DashboardRoutes.resolvePages(dependencies)
                // A page that is not among the resolved pages falls back to the first resolved
                // page.
                val page = if (outcome.page in pages) outcome.page else pages.first()
                // When stateParameters is present it is used as is; otherwise each single value is
                // wrapped in a one-element list.
                val parameters = outcome.stateParameters ?: outcome.parameters.mapValues { listOf(it.value) }
                // Keys starting with _ipek_ are dropped and the rest are sorted, each value
                // emitted as key=value, then the notice token appended; for example {b:[2],
                // a:[1,3]} with notice x gives a=1&a=3&b=2&_ipek_notice=x.
                val query =
                    (
                        parameters
                            .filterKeys { !it.startsWith("_ipek_") }
                            .toSortedMap()
                            .flatMap { (key, values) ->
                                values.map { "${DashboardRoutes.encodePathSegment(key)}=${DashboardRoutes.encodePathSegment(it)}" }
                            } +
                            listOfNotNull(
                                outcome.noticeToken?.let {
                                    "_ipek_notice=${DashboardRoutes.encodePathSegment(it)}"
                                },
                            )
                    ).joinToString("&")
                // A data dashboard returns to its app route directly: the WebView repeats the POST
                // when the view route's 307 follows this 303.
                val route = if (DashboardRoutes.findConfig(dependencies) != null) "app" else "view"
                call.response.header(
                    HttpHeaders.Location,
                    "../$route/$page${if (query.isEmpty()) "" else "?$query"}",
                )
                call.respondText("", ContentType.Text.Plain, HttpStatusCode.SeeOther)
            }

            is DashboardOutcome.Confirm -> {
                // Confirm and message outcomes redirect to routes keyed only by their token, with
                // no query.
                call.response.header(HttpHeaders.Location, "../confirm/${outcome.intentToken}")
                call.respondText("", ContentType.Text.Plain, HttpStatusCode.SeeOther)
            }

            is DashboardOutcome.Message -> {
                call.response.header(HttpHeaders.Location, "../message/${outcome.messageToken}")
                call.respondText("", ContentType.Text.Plain, HttpStatusCode.SeeOther)
            }
        }
    }
}
