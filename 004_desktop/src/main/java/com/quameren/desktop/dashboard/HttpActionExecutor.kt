/*
 * Turns one SDK HTTP action step into a java.net.http request and sends it, throwing
 * ActionExecutionException with a code when any check fails or the reply is not 2xx. Headers are
 * checked and resolved through ActionSafety with the caller's variable and secret lookups, then
 * the body is encoded and the method chosen.
 */
package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.ActionStep
import com.quameren.dashboard.sdk.HttpMethod
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.Locale

/** Executes the HTTP action represented by the SDK model. */
class HttpActionExecutor(
    private val client: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NEVER)
        .build(),
) : HttpActionHandler {
    override fun execute(
        request: ActionStep.HttpRequest,
        url: NormalizedDashboardUrl,
        variable: (String) -> String,
        secret: (String) -> String,
    ) {
        val builder = HttpRequest.newBuilder(url.uri).timeout(Duration.ofSeconds(30))
        // More than 50 headers are rejected before any value is resolved, so a 51-entry map fails
        // without calling the lookups.
        if (request.headers.size > 50) {
            throw ActionExecutionException("HTTP_REQUEST_TOO_LARGE", "The HTTP action contains too many headers.")
        }
        for ((key, value) in request.headers) {
            // The restricted check lowercases the name, so a name differing only in case from a
            // restricted entry is still rejected.
            if (!ActionSafety.tokenPattern.matches(key) || key.lowercase(Locale.ROOT) in ActionSafety.restrictedHeaders) {
                throw ActionExecutionException("INVALID_HTTP_HEADER", "The HTTP action contains an unsafe header.")
            }
            val resolved = ActionSafety.resolveValueOf(value, variable, secret)
            // The limit applies after variables and secrets are substituted, so a short template
            // can still exceed 16384 characters.
            if (resolved.length > 16384) {
                throw ActionExecutionException("HTTP_REQUEST_TOO_LARGE", "An HTTP action header is too large.")
            }
            builder.header(key, resolved)
        }

        val body = request.body?.let { ActionSafety.encodeBodyOf(it, variable, secret) }
        val publisher = body?.let { HttpRequest.BodyPublishers.ofString(it.second) }
            ?: HttpRequest.BodyPublishers.noBody()
        // Content-Type is added only when the step has a body.
        request.body?.let { builder.header("Content-Type", it.mediaType) }
        when (request.method) {
            // GET takes no publisher, so a body on a GET step is encoded but never sent.
            HttpMethod.GET -> builder.GET()
            HttpMethod.POST -> builder.POST(publisher)
            HttpMethod.PUT -> builder.PUT(publisher)
            HttpMethod.PATCH -> builder.method("PATCH", publisher)
            HttpMethod.DELETE -> builder.method("DELETE", publisher)
        }

        // Redirects are never followed, so a 3xx reply falls outside 200..299 and fails below; the
        // body is discarded.
        val response = client.send(builder.build(), HttpResponse.BodyHandlers.discarding())
        if (response.statusCode() !in 200..299) {
            throw ActionExecutionException(
                "HTTP_REQUEST_FAILED",
                "The external service returned HTTP ${response.statusCode()}.",
            )
        }
    }
}
