package com.quameren.dashboard.sdk

/** A page path and the route state rendered at it. */
public data class PublicationRoute(
    /** Page path; checked by [PublicationRules.requireSafePath]. */
    val path: String,
    val state: DashboardRouteState,
) {
    /**
     * Runs for every construction, including copy(), so an unsafe path never exists in a route.
     */
    init {
        PublicationRules.requireSafePath(path)
    }

    public val outputPath: String get() = PublicationRules.outputPath(path)
}
