/*
 * Serializable control nodes for portable workflows form a sealed hierarchy, and each subtype
 * carries a serial name, "route" or "join", that tells the serializer which class to decode. A
 * Route's matchingJoin string and a Join's route string pair the two.
 */
package com.quameren.desktop.data.marketplace.workflows

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface PortableWorkflowControl {
    val ref: String
    val name: String

    /**
     * When paths or evaluatorVersion are absent from decoded input, they fall back to an empty
     * list and 1.
     */
    @Serializable
    @SerialName("route")
    data class Route(
        override val ref: String,
        override val name: String,
        val decisionSource: PortableRouteDecisionSource,
        val paths: List<PortableRoutePath> = emptyList(),
        val matchingJoin: String,
        val evaluatorVersion: Int = 1
    ) : PortableWorkflowControl

    /**
     * A Join decoded without a name gets "Join paths".
     */
    @Serializable
    @SerialName("join")
    data class Join(
        override val ref: String,
        override val name: String = "Join paths",
        val route: String
    ) : PortableWorkflowControl
}
