/*
 * Serves one dataset file from a bundle chosen by the bundle query parameter. The file name is
 * checked first: it must end in ".json", and the key before that suffix must match slugRegex. The
 * bundle is checked next, then the asset inside it.
 */
package com.quameren.desktop.dashboard

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.RoutingContext

/**
 * Serves one dataset file ("{key}.json") from the bundle named by the "bundle" query
 * parameter; an unknown bundle is 410 Gone.
 */
internal class DatasetRouteHandler(private val pages: DashboardRouteDependencies) {
    suspend fun runSuspend(context: RoutingContext) {
        val call = context.call
        val fileName = call.parameters["file"].orEmpty()
        val key = fileName.removeSuffix(".json")
        // For example, "sales.json" yields key "sales", which is then matched against slugRegex.
        // Plain "sales" yields null, because endsWith fails even though removeSuffix left it
        // unchanged.
        val validKey = key.takeIf { fileName.endsWith(".json") && DashboardRoutes.slugRegex.matches(it) }
        val bundleToken = call.request.queryParameters["bundle"]
        // A missing bundle parameter or a missing data layer also leaves bundle null, so both
        // answer 410.
        val bundle = bundleToken?.let { pages.data?.findPage(it) }
        when {
            // The key is tested first, so a bad file name gives 404 even when the bundle is
            // unknown.
            validKey == null ->
                DashboardRoutes.respondError(call, "Unknown dataset.", HttpStatusCode.NotFound)
            bundle == null ->
                // Unknown bundle token: the client must reload the page.
                DashboardRoutes.respondError(
                    call,
                    "This data was replaced by newer data. Reload.",
                    HttpStatusCode.Gone,
                )
            else -> bundle.findAsset(validKey)
                ?.let { call.respondBytes(it, ContentType.Application.Json, HttpStatusCode.OK) }
                ?: DashboardRoutes.respondError(call, "Unknown dataset.", HttpStatusCode.NotFound)
        }
    }
}
