/*
 * Sealed serializable reference to a control output; kotlinx serialization tags each variant with
 * its SerialName, "join" or "routePath", in a discriminator.
 */
package com.quameren.desktop.data.marketplace.workflows

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface PortableControlOutputRef {
    @Serializable
    @SerialName("join")
    data class JoinOutput(val join: String) : PortableControlOutputRef

    /**
     * This variant takes both a route and a path, unlike the single-string join variant.
     */
    @Serializable
    @SerialName("routePath")
    data class RoutePathOutput(
        val route: String,
        val path: String,
    ) : PortableControlOutputRef
}
