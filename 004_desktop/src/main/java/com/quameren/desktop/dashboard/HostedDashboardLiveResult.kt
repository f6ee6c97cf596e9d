/*
 * An immutable value holding destination, release, generation and action fields.
 */
package com.quameren.desktop.dashboard

data class HostedDashboardLiveResult(
    val destinationId: String,
    val releaseId: String?,
    val generation: Long,
    val activeReleaseId: String?,
    val action: String,
)
