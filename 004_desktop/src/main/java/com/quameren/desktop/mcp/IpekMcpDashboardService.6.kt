package com.quameren.desktop.mcp

import com.quameren.desktop.agentcontrol.ControlToolResult
import com.quameren.desktop.agentcontrol.SessionHolder
import com.quameren.desktop.dashboard.HostedDashboardClient
import com.quameren.desktop.domain.repository.ProjectRepository
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class IpekMcpDashboardService(
    private val projectRepository: ProjectRepository,
    private val hostedPublisher: HostedDashboardClient,
) {
    /**
     * Serializes publishes so two calls cannot interleave configuring and resolving a release.
     */
    private val publishMutex = Mutex()

    private suspend fun publishToIpek(arguments: JsonObject): ControlToolResult = publishMutex.withLock {
        require(arguments.bool("confirmPublish") == true) {
            "publish_dashboard_to_ipek requires confirmPublish=true after reviewing the exact snapshot, URL, and employee audience."
        }
        if (!publisherSignedIn()) return publisherSignInRequired()
        val project = SessionHolder.resolveProject(projectRepository) ?: return noProject()
        val store = currentStore(arguments) ?: return noProject()
        val manifest = store.getActiveManifest()
            ?: throw IllegalStateException("No authored dashboard is active on this computer.")
        val candidate = exactPreparedCandidate(arguments, project.id, store.getId(), manifest)
        val destinations = hostedPublisher.listDestinations()
        val destination = exactHostedDestination(
            arguments = arguments,
            destinations = destinations,
            allowedActions = setOf("upload", "promote"),
        )
        // A stale snapshot needs a second, separate confirmation.
        require(!candidate.summary.stale || arguments.bool("confirmStale") == true) {
            "The prepared snapshot is marked stale. Review it and retry with confirmStale=true."
        }
        var review = hostedPublisher.configureDestination(candidate, destination)
        // The release must carry this candidate's publicationId and be READY; otherwise this
        // throws before resolveResult is called.
        require(
            review.release.candidateHash == candidate.publication.publicationId &&
                review.release.state == "READY",
        ) {
            "Ipek hosting did not return the exact validated snapshot. Nothing was published."
        }
        exactHostedDestination(arguments, listOf(review.destination), setOf("promote"))
        // Re-checks the destination returned by hosting, which must still allow "promote"; the
        // earlier check accepted "upload" too.
        val currentProject = SessionHolder.resolveProject(projectRepository)
        // The project is resolved again after the hosting calls, so a session switch during them
        // stops here before resolveResult runs.
        if (currentProject?.id != project.id) {
            return failure(
                "project_changed",
                "The snapshot was validated for the previous project and was not published. Reopen it and review the destination again.",
            )
        }
        val result = hostedPublisher.resolveResult(review)
        val text = "Published the reviewed snapshot to ${review.destination.publicUrl} for verified ${review.destination.managedDomain} employees."
        val structured = buildJsonObject {
            put("dashboardId", store.getId())
            put("destination", hostedDestinationJson(
                review.destination.copy(
                    activePacketHash = result.generation,
                    activeReleaseId = result.activeReleaseId,
                ),
            ))
            put("release", hostedReleaseJson(review.release))
            put("result", hostedLiveResultJson(result))
            put("credentialsExposed", false)
        }
        ok(text, structured)
    }
}
