/*
 * Lists an action's allowed workflows, datastore writing and network hosts; defaults grant
 * nothing.
 */
package com.quameren.desktop.dashboard

internal data class DashboardActionPermissions(
    val runsWorkflows: Set<String> = emptySet(),
    val datastoreWrite: Boolean = false,
    val networkHosts: Set<String> = emptySet(),
)
