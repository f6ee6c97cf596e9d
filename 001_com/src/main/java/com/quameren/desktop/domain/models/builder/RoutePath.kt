/*
 * A serializable route path with an id and a label, an optional predicate group that is null by
 * default, and a terminal that defaults to CONNECTED.
 */
package com.quameren.desktop.domain.models.builder

import kotlinx.serialization.Serializable

@Serializable
data class RoutePath(
    val id: String,
    val label: String,
    val predicate: PredicateGroup? = null,
    val terminal: RoutePathTerminal = RoutePathTerminal.CONNECTED,
)
