package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.RoutePathTerminal
import kotlinx.serialization.Serializable

/**
 * The graph part of a Route path: its id and terminal. Labels and predicates belong to the config
 * revision, so editing them leaves the graph revision unchanged.
 */
@Serializable
data class ControlPathGraphRevisionSnapshot(
    val id: String,
    val terminal: RoutePathTerminal,
)
