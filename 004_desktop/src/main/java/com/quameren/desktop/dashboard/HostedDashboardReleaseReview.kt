package com.quameren.desktop.dashboard

/**
 * Keeps a destination and its release together as one value.
 */
data class HostedDashboardReleaseReview(
    val destination: HostedDashboardDestination,
    val release: HostedDashboardRelease,
    /** The hosting service's note on the review, shown beside it; null when it gave none. */
    val message: String? = null,
)
