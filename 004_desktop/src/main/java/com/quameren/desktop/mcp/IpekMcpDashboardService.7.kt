package com.quameren.desktop.mcp

import com.quameren.desktop.agentcontrol.ControlToolResult
import com.quameren.desktop.dashboard.HostedDashboardClient
import com.quameren.desktop.dashboard.HostedDashboardDestination
import com.quameren.desktop.dashboard.HostedDashboardRelease
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class IpekMcpDashboardService(
    private val hostedPublisher: HostedDashboardClient,
) {
    /**
     * One lock covers listing and rollback, so the checks on destination and release and the
     * deploy cannot interleave with another call through this service.
     */
    private val publishMutex = Mutex()

    private suspend fun listHostedReleases(arguments: JsonObject): ControlToolResult = publishMutex.withLock {
        if (!publisherSignedIn()) return@withLock publisherSignInRequired()
        val destinationId = requiredHostedId(arguments, "destinationId")
        // singleOrNull fails on both no match and duplicate matches, so an ambiguous destination
        // id is rejected.
        val destination: HostedDashboardDestination = hostedPublisher.listDestinations()
            .singleOrNull { it.destinationId == destinationId }
            ?: error("The hosted destination is not assigned to this publisher.")
        require("read" in destination.operations) {
            "This publisher cannot inspect that destination's releases."
        }
        val releases: List<HostedDashboardRelease> = hostedPublisher.listReleases(destinationId)
        ok(
            "Loaded ${releases.size} validated hosted release${if (releases.size == 1) "" else "s"} for ${destination.publicUrl}.",
            buildJsonObject {
                put("destination", hostedDestinationJson(destination))
                put("releases", buildJsonArray {
                    releases.forEach { add(hostedReleaseJson(it)) }
                })
                put("credentialsExposed", false)
            },
        )
    }

    private suspend fun rollbackHosted(arguments: JsonObject): ControlToolResult = publishMutex.withLock {
        // Confirmation is checked before sign-in, so an unconfirmed call makes no publisher
        // request.
        require(bool(arguments, "confirmRollback") == true) {
            "rollback_hosted_dashboard requires confirmRollback=true after reviewing the exact release, URL, and employee audience."
        }
        if (!publisherSignedIn()) return@withLock publisherSignInRequired()
        val destination = exactHostedDestination(arguments, hostedPublisher.listDestinations(), setOf("read", "rollback"))
        val releaseId = requiredHostedId(arguments, "releaseId")
        val expectedCandidateHash = requiredPublicationHash(arguments, "expectedCandidateHash")
        val release = hostedPublisher.listReleases(destination.destinationId)
            .singleOrNull { it.id == releaseId }
            ?: error("The selected validated release is no longer available.")
        // The hash from the earlier listing must still match, so a release whose content changed
        // after review is refused instead of deployed.
        require(release.candidateHash == expectedCandidateHash) {
            "The selected release changed. List releases and review it again."
        }
        // Redeploying the active release is refused.
        require(release.id != destination.activeReleaseId) { "That release is already live." }
        val result = hostedPublisher.deployRelease(destination, release)
        ok(
            "Rolled back ${destination.publicUrl} to the reviewed release.",
            buildJsonObject {
                // Report the destination as it stands after the rollback went live.
                put(
                    "destination",
                    hostedDestinationJson(
                        destination.copy(
                            activeReleaseId = result.activeReleaseId,
                            activeCandidateHash = result.candidateHash,
                        )
                    ),
                )
                put("release", hostedReleaseJson(release))
                put("result", hostedLiveResultJson(result))
                put("credentialsExposed", false)
            },
        )
    }
}
