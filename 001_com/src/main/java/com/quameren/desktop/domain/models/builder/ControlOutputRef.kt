package com.quameren.desktop.domain.models.builder

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Which output of a control element an artifact source points at:
 * a join's output or one path of a `routePath`.
 */
@Serializable
sealed interface ControlOutputRef {

    /** The output of a join. */
    @Serializable
    @SerialName("join")
    data class JoinOutput(val joinId: String) : ControlOutputRef

    /** The output of one path of a `routePath`. */
    @Serializable
    @SerialName("routePath")
    data class RoutePathOutput(val routeId: String, val pathId: String) : ControlOutputRef
}
