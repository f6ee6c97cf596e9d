/*
 * Describes one route to publish: its output path, its route state and whether it is dynamic.
 */
package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.DashboardRouteState

data class PlannedPublicationRoute(
    val outputPath: String,
    val state: DashboardRouteState,
    val dynamic: Boolean,
) {
    val canonicalKey: String get() = state.canonicalKey()
}
