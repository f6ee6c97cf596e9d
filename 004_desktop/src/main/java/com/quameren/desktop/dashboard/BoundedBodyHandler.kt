/*
 * Applies a submitted settings body once it passes a size check, sending the applier's returned
 * text back as HTML. Settings that are not configured are reported with a 404 before the size is
 * looked at. Size is checked twice: first against a declared Content-Length, then against the
 * bytes actually read. A missing, unparsable or understated length header therefore still reaches
 * the second check.
 */
package com.quameren.desktop.dashboard

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.header
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readRemaining
import kotlinx.io.readByteArray
import kotlin.reflect.typeOf
import kotlin.text.Charsets

/** Applies a submitted settings body of at most 262144 bytes and responds with the resulting HTML. */
internal class BoundedBodyHandler(private val handler: DashboardRouteDependencies) {
    /**
     * Availability is checked first, so disabled settings give 404 even for oversized bodies.
     */
    suspend fun runHandler(context: RoutingContext) {
        val call = context.call
        val applyValidatedSettings = handler.applySettings
        if (applyValidatedSettings == null) {
            call.respondText(
                text = "settings_unavailable",
                contentType = ContentType.Text.Plain,
                status = HttpStatusCode.NotFound,
            )
            return
        }
        // A non-numeric header becomes null here and is not rejected; the read below still
        // enforces the limit.
        val declaredLength = call.request.header(HttpHeaders.ContentLength)?.toLongOrNull()
        if (declaredLength != null && declaredLength > 262144L) {
            call.respondText(
                text = "request_too_large",
                contentType = ContentType.Text.Plain,
                status = HttpStatusCode.PayloadTooLarge,
            )
            return
        }
        // A null channel is raised as a transform exception, so whatever handles that exception
        // produces the response.
        val channel =
            call.receiveNullable<ByteReadChannel>() ?: throw CannotTransformContentToTypeException(typeOf<ByteReadChannel>())
        // One byte past the limit is read so an oversized body can be detected.
        val bytes = channel.readRemaining(262145L).readByteArray()
        // For example, a 262144-byte body passes, while any larger body yields 262145 bytes here
        // and is rejected.
        if (bytes.size > 262144L) {
            call.respondText(
                text = "request_too_large",
                contentType = ContentType.Text.Plain,
                status = HttpStatusCode.PayloadTooLarge,
            )
            return
        }
        // The body is decoded as UTF-8, and the applier's result is sent unchanged as the HTML
        // response body.
        val feedback = applyValidatedSettings(String(bytes, Charsets.UTF_8))
        call.respondText(text = feedback, contentType = ContentType.Text.Html, status = HttpStatusCode.OK)
    }
}
