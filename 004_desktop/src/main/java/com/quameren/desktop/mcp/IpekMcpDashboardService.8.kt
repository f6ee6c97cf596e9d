package com.quameren.desktop.mcp

import androidx.compose.runtime.internal.StabilityInferred
import com.quameren.desktop.agentcontrol.ControlToolResult
import com.quameren.desktop.dashboard.DashboardPublicationCandidate
import com.quameren.desktop.dashboard.DashboardTrustedManifest
import com.quameren.desktop.dashboard.HostedDashboardClient
import com.quameren.desktop.dashboard.HostedDashboardDestination
import com.quameren.desktop.dashboard.HostedDashboardLiveResult
import com.quameren.desktop.dashboard.HostedDashboardRelease
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@StabilityInferred(parameters = 0)
class IpekMcpDashboardService(
    private val hostedPublisher: HostedDashboardClient,
    private val publishMutex: Mutex
) {
    private suspend fun unpublishHosted(args: JsonObject): ControlToolResult {
        // The lock covers every check and the unpublish call, so the listing read here cannot go
        // stale through another publish or unpublish running in between.
        publishMutex.withLock {
            // Confirmation is checked before sign-in, so a call without confirmUnpublish=true
            // throws even when the publisher is signed out.
            require(bool(args, "confirmUnpublish") == true) {
                "unpublish_hosted_dashboard requires confirmUnpublish=true after reviewing the exact URL and employee audience."
            }
            // Sign-in failure is returned as a result rather than thrown, so the caller can tell
            // the user which human step to take.
            if (!publisherSignedIn()) return publisherSignInRequired()
            val destination = exactHostedDestination(
                args,
                hostedPublisher.listDestinations(),
                setOf("unpublish")
            )
            require(destination.activeReleaseId != null) { "This hosted dashboard is already unpublished." }
            val outcome: HostedDashboardLiveResult = hostedPublisher.unpublish(destination)
            return ok(
                "Unpublished ${destination.publicUrl}. Validated release history was retained.",
                buildJsonObject {
                    // Report the destination as it stands after the unpublish.
                    put("destination", hostedDestinationJson(destination.copy(
                        generation = outcome.generation,
                        activeReleaseId = outcome.activeReleaseId
                    )))
                    put("result", hostedLiveResultJson(outcome))
                    put("credentialsExposed", false)
                }
            )
        }
    }

    private fun exactPreparedCandidate(
        args: JsonObject,
        storeDirectory: String,
        storeName: String,
        manifest: DashboardTrustedManifest
    ): DashboardPublicationCandidate {
        val candidate = publicationStore(storeDirectory, storeName).candidate
            ?: error("Prepare and review a local snapshot before publishing.")
        // The snapshot must match the active artifact and the caller's expected id, route count
        // and size, so only the reviewed bundle is returned.
        require(candidate.manifest.dashboardArtifactHash == manifest.artifactHash) {
            "The prepared snapshot does not match the active dashboard. Prepare and review it again."
        }
        require(
            candidate.manifest.publicationId ==
                requiredPublicationHash(args, "expectedPublicationId")
        ) { "The prepared snapshot changed. Inspect and review it again." }
        require(
            candidate.manifest.routeCount ==
                requiredNonNegativeLong(args, "expectedRouteCount")
        ) { "The prepared route count changed. Inspect and review it again." }
        require(
            candidate.summary.totalBytes ==
                requiredNonNegativeLong(args, "expectedTotalBytes")
        ) { "The prepared bundle size changed. Inspect and review it again." }
        return candidate
    }

    private fun exactHostedDestination(
        args: JsonObject,
        destinations: List<HostedDashboardDestination>,
        operations: Set<String>
    ): HostedDashboardDestination {
        val id = requiredHostedId(args, "destinationId")
        // singleOrNull yields null both for no match and for duplicate ids, so either case gets
        // the same error.
        val destination = destinations.singleOrNull { it.destinationId == id }
            ?: error("The hosted destination is not assigned to this publisher.")
        // The generation and policy version must match the values the caller reviewed, so a
        // destination that changed after listing is rejected.
        require(
            destination.generation ==
                requiredNonNegativeLong(args, "expectedGeneration")
        ) {
            "The hosted dashboard generation changed. List destinations and review it again."
        }
        require(
            destination.policyVersion ==
                requiredNonNegativeLong(args, "expectedPolicyVersion")
        ) { "The employee-access policy changed. List destinations and review it again." }
        require(text(args, "confirmedManagedDomain") == destination.managedDomain) {
            "The confirmed employee audience does not match the current destination policy."
        }
        require(text(args, "confirmedPublicUrl") == destination.publicUrl) {
            "The confirmed hosted URL does not match the current destination."
        }
        // Every requested operation must be granted. The message sorts them, so setOf("unpublish")
        // reads "not allowed to unpublish".
        require(destination.operations.containsAll(operations)) {
            "This publisher is not allowed to ${operations.sorted().joinToString(" and ")} at that destination."
        }
        return destination
    }

    private fun publisherSignedIn(): Boolean =
        runCatching { hostedPublisher.isReady }.getOrDefault(false)

    private fun publisherSignInRequired(): ControlToolResult = failure(
        code = "publisher_sign_in_required",
        message = "Open this dashboard's Publish to Corvane dialog and complete the human sign-in first. MCP cannot create or read publisher credentials.",
        details = buildJsonObject {
            put("humanActionRequired", true)
            put("credentialsExposed", false)
        }
    )

    private fun requiredHostedId(args: JsonObject, key: String): String {
        val value = text(args, key)
        // These helpers use check and throw IllegalStateException, while the callers' own
        // comparisons use require and throw IllegalArgumentException. matches requires the whole
        // value to fit, which means 3 to 160 letters, digits, underscores or hyphens.
        check(value != null && Regex("[A-Za-z0-9_-]{3,160}").matches(value)) {
            "$key must be a server-issued hosted resource id."
        }
        return value
    }

    private fun requiredPublicationHash(args: JsonObject, key: String): String {
        val value = text(args, key)
        // The value is the literal prefix "sha256:" followed by exactly 64 lowercase hex
        // characters. Uppercase hex is rejected.
        check(value != null && Regex("sha256:[a-f0-9]{64}").matches(value)) {
            "$key must be an exact sha256:<64 lowercase hex> publication value."
        }
        return value
    }

    private fun requiredNonNegativeLong(args: JsonObject, key: String): Long {
        val value = long(args, key)
        // A null value is rejected, while 0 passes.
        check(value != null && value >= 0L) { "$key must be a non-negative integer." }
        return value
    }

    private fun hostedDestinationJson(
        destination: HostedDashboardDestination
    ): kotlinx.serialization.json.JsonObject = buildJsonObject {
        put("destinationId", destination.destinationId)
        put("tenantLabel", destination.tenantLabel)
        put("dashboardLabel", destination.dashboardLabel)
        put("stableSlug", destination.stableSlug)
        put("hostname", destination.hostname)
        put("publicUrl", destination.publicUrl)
        put("managedDomain", destination.managedDomain)
        put("generation", destination.generation)
        put("policyVersion", destination.policyVersion)
        // A null activeReleaseId leaves the key out rather than writing JSON null.
        destination.activeReleaseId?.let { put("activeReleaseId", it) }
        put("operations", buildJsonArray {
            // Sorting gives the same array order whatever order the set iterates in.
            destination.operations.sorted().forEach { add(JsonPrimitive(it)) }
        })
    }

    private fun hostedReleaseJson(
        release: HostedDashboardRelease
    ): kotlinx.serialization.json.JsonObject = buildJsonObject {
        put("releaseId", release.id)
        put("destinationId", release.destinationId)
        put("candidateHash", release.candidateHash)
        put("state", release.state)
        put("entryPath", release.entryPath)
        put("routeCount", release.routeCount)
        put("totalBytes", release.totalBytes)
        release.dataAsOf?.let { put("dataAsOf", it) }
        put("createdAt", release.createdAt)
        release.validatedAt?.let { put("validatedAt", it) }
    }
}
