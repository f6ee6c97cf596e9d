/*
 * The two terminal kinds a serializable route path can carry.
 */
package com.quameren.desktop.data.marketplace.workflows

import kotlinx.serialization.Serializable

@Serializable
enum class PortableRoutePathTerminal {
    CONNECTED,
    END_SUCCESSFULLY,
}
