/*
 * Checks a publication declaration against the declared pages and the supplied routes, and
 * produces a sorted PublicationRouteSet. The entry page and the static pages become non-dynamic
 * routes, and each supplied route becomes a dynamic one. The combined list must stay within 1000
 * routes, and no two routes may share an output path (ignoring case) or a canonical state. It is
 * then sorted by output path, and the entry route is picked from it. Every violation fails through
 * require with an IllegalArgumentException.
 */
package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.DashboardRouteState
import com.quameren.dashboard.sdk.PublicationRoute
import com.quameren.dashboard.sdk.PublicationRules
import com.quameren.dashboard.sdk.ViewState

internal object PublicationBuilder {
    fun build(
        declaration: DashboardPublicationDeclaration,
        declaredPages: List<String>,
        routes: List<PublicationRoute>,
    ): PublicationRouteSet {
        require(declaration.entryPage in declaredPages) {
            "Publication entry page '${declaration.entryPage}' is not a declared page."
        }
        // distinct() keeps the entry page first, so listing it again among the static pages does
        // not create a second route that would trip the duplicate checks below.
        val planned = ArrayList<PlannedPublicationRoute>()
        (listOf(declaration.entryPage) + declaration.staticPages).distinct().forEach { page ->
            require(page in declaredPages) {
                "Publication static page '$page' is not a declared page."
            }
            planned += PlannedPublicationRoute(
                outputPath = outputPathFor(page, declaration.entryPage),
                state = DashboardRouteState(page),
                dynamic = false,
            )
        }
        routes.forEach { route ->
            require(route.state.page in declaredPages) {
                "Publication route '${route.path}' targets undeclared page '${route.state.page}'."
            }
            // Reserved presentation query keys may not be part of a route's identity.
            require(route.state.parameters.keys.none { it in ViewState.RESERVED_QUERY_KEYS }) {
                "Publication route '${route.path}' cannot use reserved presentation keys as identity."
            }
            planned += PlannedPublicationRoute(route.outputPath, route.state, dynamic = true)
        }
        // Static and dynamic routes count together: 1 entry, 3 static pages and 997 routes make
        // 1001 and fail.
        require(planned.size <= 1000) {
            "This publication has ${planned.size} routes; the limit is 1000. " +
                "Narrow the detail routes or paginate them into fewer pages."
        }

        // Paths are compared in lowercase, so "Detail.html" and "detail.html" collide.
        val outputPaths = HashSet<String>()
        // Each route's canonicalKey must be unique, so two paths cannot publish the same state.
        val stateKeys = HashSet<Any?>()
        planned.forEach { route ->
            require(outputPaths.add(route.outputPath.lowercase())) {
                "Publication route path '${route.outputPath}' is declared twice (paths are case-insensitive)."
            }
            require(stateKeys.add(route.canonicalKey)) {
                "Two publication routes describe the same dashboard state on page '${route.state.page}'."
            }
        }
        // Sorting by output path gives a stable order, and resolve() picks the first route when
        // specificity ties.
        val sorted = planned.sortedWith(compareBy { it.outputPath })
        // Only the static route is considered; a dynamic route targeting the entry page is not the
        // entry.
        val entry = sorted.single { !it.dynamic && it.state.page == declaration.entryPage }
        require(entry.outputPath == "index.html") {
            "The entry route must be index.html."
        }
        return PublicationRouteSet(sorted, entry)
    }

    /**
     * The entry page always maps to index.html; other pages go through a slug.
     */
    fun outputPathFor(page: String, entryPage: String): String =
        if (page == entryPage) "index.html"
        else PublicationRules.outputPath(slugify(page))

    private fun slugify(page: String): String {
        // For example "Sales_Report" becomes "sales-report", while "__" becomes "--" and trims to
        // empty, which fails.
        val slug = page.lowercase().replace('_', '-').trim('-')
        require(slug.isNotEmpty()) { "Dashboard page '$page' has no publishable path." }
        return slug
    }
}
