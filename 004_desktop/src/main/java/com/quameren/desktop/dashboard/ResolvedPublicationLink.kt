/*
 * Pairs a PlannedPublicationRoute with its multi-valued query parameters.
 */
package com.quameren.desktop.dashboard

internal data class ResolvedPublicationLink(
    val route: PlannedPublicationRoute,
    val query: Map<String, List<String>>,
)
