/*
 * Describes workflow control nodes as a serializable sealed hierarchy, where a Route that splits
 * into paths names its Join by id and the Join names its Route back.
 */
package com.quameren.desktop.domain.models.builder

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface WorkflowControl {
    val id: String
    val name: String

    /**
     * The serial name is the type tag written into encoded data, so renaming it stops earlier data
     * from decoding.
     */
    @Serializable @SerialName("route")
    data class Route(
        override val id: String,
        override val name: String,
        val decisionSource: RouteDecisionSource,
        val paths: List<RoutePath>,
        val matchingJoinId: String,
        val evaluatorVersion: Int = 1
    ) : WorkflowControl

    @Serializable @SerialName("join")
    data class Join(
        override val id: String,
        override val name: String = "Join paths",
        val routeId: String
    ) : WorkflowControl
}
