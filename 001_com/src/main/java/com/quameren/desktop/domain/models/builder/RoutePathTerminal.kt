/*
 * Two serializable terminal kinds; RoutePath uses CONNECTED when no terminal is given.
 */
package com.quameren.desktop.domain.models.builder

import kotlinx.serialization.Serializable

@Serializable
enum class RoutePathTerminal { CONNECTED, END_SUCCESSFULLY }
