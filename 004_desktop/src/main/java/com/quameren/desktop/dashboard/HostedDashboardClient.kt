/*
 * Declares suspending calls to a hosted dashboard service: sign-in settings, destinations and
 * their releases, configuration, deployment and unpublishing. configureDestination returns the
 * review that resolveResult accepts, and fetchOutcome, deployRelease, resolveResult and unpublish
 * all return HostedDashboardLiveResult.
 */
package com.quameren.desktop.dashboard

interface HostedDashboardClient {
    val isReady: Boolean

    suspend fun refresh()

    suspend fun fetchSettings(key: String): HostedDashboardSignIn

    suspend fun saveSettings(signIn: HostedDashboardSignIn)

    suspend fun listDestinations(): List<HostedDashboardDestination>

    suspend fun listReleases(destinationId: String): List<HostedDashboardRelease>

    /**
     * onState defaults to a no-op, so callers that do not track ReleaseState changes may omit it.
     */
    suspend fun configureDestination(
        candidate: DashboardPublicationCandidate,
        destination: HostedDashboardDestination,
        onState: (ReleaseState) -> Unit = {},
    ): HostedDashboardReleaseReview

    suspend fun fetchOutcome(destination: HostedDashboardDestination): HostedDashboardLiveResult

    suspend fun deployRelease(
        destination: HostedDashboardDestination,
        release: HostedDashboardRelease,
    ): HostedDashboardLiveResult

    suspend fun resolveResult(review: HostedDashboardReleaseReview): HostedDashboardLiveResult

    suspend fun unpublish(destination: HostedDashboardDestination): HostedDashboardLiveResult
}
