/*
 * Holds the validated routes and indexes them by page, so a dashboard state resolves to its most
 * specific matching route. Parameters the route does not fix are carried as a query. buildUrl
 * turns that into a URL relative to the page being rendered.
 */
package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.CollectionExecutor
import com.quameren.dashboard.sdk.DashboardRouteState
import com.quameren.dashboard.sdk.PublicationRules

internal class PublicationRouteSet(
    val routes: List<PlannedPublicationRoute>,
    val entryRoute: PlannedPublicationRoute,
) {
    /**
     * Built once; a state whose page has no routes resolves to null.
     */
    private val routesByPage = routes.groupBy { it.state.page }

    // Picks the most specific route whose parameters all match; the rest of the state goes into the query.
    fun resolve(state: DashboardRouteState): ResolvedPublicationLink? =
        routesByPage[state.page].orEmpty()
            .filter { route -> route.state.parameters.all { (key, value) -> state.parameters[key] == value } }
            .maxByOrNull { it.state.parameters.size }
            ?.let { best ->
                ResolvedPublicationLink(
                    route = best,
                    query = state.parameters.filterKeys { it !in best.state.parameters },
                )
            }

    fun buildUrl(route: PlannedPublicationRoute, state: DashboardRouteState): String? {
        // No matching route on the target page means no link.
        val resolved = resolve(state) ?: return null
        val query = CollectionExecutor.encodeQuery(resolved.query)
        // The "?" is appended only when there are leftover parameters.
        return PublicationRules.relativeUrl(route.outputPath, resolved.route.outputPath) +
            if (query.isEmpty()) "" else "?$query"
    }
}
