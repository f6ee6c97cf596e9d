/*
 * Bundles a prepared action's steps with its confirmation lines, warnings and confirmation flag.
 */
package com.quameren.desktop.dashboard

public data class DashboardPreparedAction(
    val steps: List<DashboardActionStep>,
    val confirmationLines: List<String>,
    val warnings: List<String>,
    val requiresConfirmation: Boolean,
    val actionKind: String,
) {
}
