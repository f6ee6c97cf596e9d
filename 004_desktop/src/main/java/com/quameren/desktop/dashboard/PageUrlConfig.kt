/*
 * Bundles a set of page names with two functions: one turns a route state into a path, the other
 * maps a path string.
 */
package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.DashboardRouteState

internal class PageUrlConfig(
    val pageNames: Set<String>,
    val stateToPath: (DashboardRouteState) -> String,
    val pathMapper: (String) -> String,
)
