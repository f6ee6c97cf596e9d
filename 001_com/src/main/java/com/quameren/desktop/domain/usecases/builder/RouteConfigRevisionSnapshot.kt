/*
 * Serializable snapshot of a route revision: an id plus its path snapshots.
 */
package com.quameren.desktop.domain.usecases.builder

import kotlinx.serialization.Serializable

@Serializable
data class RouteConfigRevisionSnapshot(
    val id: String,
    val paths: List<RoutePathConfigRevisionSnapshot>
)
