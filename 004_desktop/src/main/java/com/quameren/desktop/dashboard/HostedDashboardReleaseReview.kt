package com.quameren.desktop.dashboard

/**
 * Keeps a destination and its release together as one value.
 */
data class HostedDashboardReleaseReview(
    val destination: HostedDashboardDestination,
    val release: HostedDashboardRelease,
)
