/*
 * Rolls a hosted dashboard destination back to a given release as a callable suspend function. It
 * checks that the destination allows rollback, signs the destination id, release candidate hash
 * and generation, then submits the action with the pending value.
 */
package com.quameren.desktop.dashboard

internal class RollbackCoroutine(
    private val destination: HostedDashboardDestination,
    private val publisher: DashboardPublisher,
    private val release: HostedDashboardRelease,
) : suspend (String) -> HostedDashboardLiveResult {
    override suspend fun invoke(pendingValue: String): HostedDashboardLiveResult {
        // Fails with IllegalArgumentException before any signing or network call.
        require("rollback" in destination.operations) {
            "This account cannot roll back the selected destination."
        }
        val client = publisher.clientOf()
        val signature = publisher.signRequest(
            "rollback",
            arrayOf(
                destination.destinationId,
                release.candidateHash,
                destination.generation.toString(),
            ),
        )
        return client.applyPublicationAction(
            pendingValue = pendingValue,
            destination = destination,
            operation = "rollback",
            release = release,
            signature = signature,
        )
    }
}
