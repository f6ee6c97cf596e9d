/*
 * Serializable control graph revision snapshot in which Route and Join refer to each other by
 * string id, not by object reference.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.RouteDecisionSource
import kotlinx.serialization.Serializable

@Serializable
sealed interface ControlGraphRevisionSnapshot {
    /**
     * Embeds its path snapshots directly but names its Join only through matchingJoinId.
     */
    @Serializable
    data class Route(
        val id: String,
        val decisionSource: RouteDecisionSource,
        val paths: List<ControlPathGraphRevisionSnapshot>,
        val matchingJoinId: String,
        val evaluatorVersion: Int,
    ) : ControlGraphRevisionSnapshot

    @Serializable
    data class Join(
        val id: String,
        val routeId: String,
    ) : ControlGraphRevisionSnapshot
}
