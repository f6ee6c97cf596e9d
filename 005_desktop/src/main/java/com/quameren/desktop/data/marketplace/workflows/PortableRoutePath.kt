/*
 * Serializable route path holding a ref, a label, an optional predicate group and a terminal kind.
 */
package com.quameren.desktop.data.marketplace.workflows

import kotlinx.serialization.Serializable

/**
 * Absent predicate and terminal fields decode to null and CONNECTED.
 */
@Serializable
data class PortableRoutePath(
    val ref: String,
    val label: String,
    val predicate: PortablePredicateGroup? = null,
    val terminal: PortableRoutePathTerminal = PortableRoutePathTerminal.CONNECTED,
)
