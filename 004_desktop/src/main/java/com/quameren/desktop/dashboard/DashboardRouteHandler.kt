/*
 * Serves dashboard data as JSON. runSuspend answers 404 when there is no data source or config;
 * otherwise it runs the data call on the IO dispatcher through TimeoutDataLambda, which has a
 * 15-second limit. Any failure goes to handleDataFailure. That method rethrows VM errors and
 * non-timeout cancellation, logs and tracks the failure, then asks DataLoadLambda for fallback
 * data keyed by the failure message. It answers 200 with that fallback, or 500 with the message.
 */
package com.quameren.desktop.dashboard

import com.quameren.desktop.analytics.AnalyticsEvent
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.RoutingContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext

/** Serves the dashboard data as JSON. */
internal class DashboardRouteHandler(private val pages: DashboardRouteDependencies) {
    suspend fun runSuspend(routingContext: RoutingContext) {
        val call = routingContext.call
        val dataSource = pages.data
        // findConfig only runs when a data source exists, and a missing source or config gives the
        // same 404.
        val config = dataSource?.let { DashboardRoutes.findConfig(pages) }
        if (dataSource == null || config == null) {
            DashboardRoutes.respondError(call, "This dashboard has no data layer.", HttpStatusCode.NotFound)
            return
        }
        val data = try {
            withContext(Dispatchers.IO) { TimeoutDataLambda(dataSource).runSuspend() }
        } catch (cause: Throwable) {
            handleDataFailure(call, dataSource, cause)
            return
        }
        call.respondBytes(data.json, ContentType.Application.Json, HttpStatusCode.OK)
    }

    /**
     * The data call failed: serve the fallback data looked up for the failure message instead,
     * or 500 with that message when there is none.
     */
    private suspend fun handleDataFailure(call: ApplicationCall, dataSource: DashboardDataSource, cause: Throwable) {
        // VM errors such as OutOfMemoryError are rethrown rather than turned into a response.
        if (cause is VirtualMachineError) throw cause
        // Cancellation other than the timeout propagates.
        if (cause is CancellationException && cause !is TimeoutCancellationException) throw cause
        DashboardRoutes.logger.warn(cause) { "Dashboard data failed" }
        // The rule value is the exception's simple class name, or an empty string for classes
        // without one, such as anonymous ones.
        pages.analytics.track(
            AnalyticsEvent.DASHBOARD_RENDER_FAILED,
            mapOf(
                "reason" to "data",
                "rule" to (cause::class.simpleName ?: ""),
            ),
        )
        // A DashboardException with a null message falls through to the timeout text or the
        // generic text.
        val message = (cause as? DashboardException)?.message
            ?: (cause as? TimeoutCancellationException)?.let { "data() took longer than 15 seconds." }
            ?: "The dashboard data could not be computed."
        // runCatching sends both a throwing lookup and a null result to the 500 branch.
        val fallback = runCatching {
            withContext(Dispatchers.IO) { DataLoadLambda(dataSource, message).runSuspend() }
        }.getOrNull()
        if (fallback != null) {
            call.respondBytes(fallback.json, ContentType.Application.Json, HttpStatusCode.OK)
        } else {
            DashboardRoutes.respondError(call, message, HttpStatusCode.InternalServerError)
        }
    }
}
