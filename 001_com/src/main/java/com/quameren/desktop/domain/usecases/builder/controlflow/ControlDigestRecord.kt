/*
 * Two serializable record kinds share an id: a route and a join that name each other by id,
 * through the route's matchingJoinId and the join's routeId.
 */
package com.quameren.desktop.domain.usecases.builder.controlflow

import com.quameren.desktop.domain.models.builder.RouteDecisionSource
import kotlinx.serialization.Serializable

@Serializable
sealed interface ControlDigestRecord {

    val id: String

    /**
     * A route keeps its path snapshots, decision source and evaluator version.
     */
    @Serializable
    data class Route(

        override val id: String,

        val decisionSource: RouteDecisionSource,

        val paths: List<RoutePathRevisionSnapshot>,

        val matchingJoinId: String,

        val evaluatorVersion: Int,

    ) : ControlDigestRecord

    /**
     * A join keeps only its own id and its route's id.
     */
    @Serializable
    data class Join(

        override val id: String,

        val routeId: String,

    ) : ControlDigestRecord
}
