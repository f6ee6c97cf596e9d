package com.quameren.desktop.dashboard

/**
 * Stand-in for the remote dashboard hosting service, which can't be reached from this build: it is
 * never signed in, and every hosting call fails with PROVIDER_UNAVAILABLE. Nothing is sent
 * anywhere.
 */
internal class UnavailableHostedDashboardClient : HostedDashboardClient {
    override val isReady: Boolean = false

    override suspend fun refresh() = Unit

    override suspend fun fetchSettings(key: String): HostedDashboardSignIn = unavailable()

    override suspend fun saveSettings(signIn: HostedDashboardSignIn) = unavailable()

    override suspend fun listDestinations(): List<HostedDashboardDestination> = unavailable()

    override suspend fun listReleases(destinationId: String): List<HostedDashboardRelease> = unavailable()

    override suspend fun configureDestination(
        candidate: DashboardPublicationCandidate,
        destination: HostedDashboardDestination,
        onState: (ReleaseState) -> Unit,
    ): HostedDashboardReleaseReview = unavailable()

    override suspend fun fetchOutcome(destination: HostedDashboardDestination): HostedDashboardLiveResult = unavailable()

    override suspend fun deployRelease(
        destination: HostedDashboardDestination,
        release: HostedDashboardRelease,
    ): HostedDashboardLiveResult = unavailable()

    override suspend fun resolveResult(review: HostedDashboardReleaseReview): HostedDashboardLiveResult = unavailable()

    override suspend fun unpublish(destination: HostedDashboardDestination): HostedDashboardLiveResult = unavailable()

    private fun unavailable(): Nothing =
        throw DashboardFailure("PROVIDER_UNAVAILABLE", 503, "Ipek dashboard hosting is unavailable in this build.")
}
