package com.quameren.desktop.mcp

import com.quameren.desktop.agentcontrol.ControlToolResult
import com.quameren.desktop.agentcontrol.SessionHolder
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.dashboard.DashboardLoader
import com.quameren.desktop.dashboard.DashboardPublisher
import com.quameren.desktop.dashboard.DashboardPublisher2
import com.quameren.desktop.dashboard.DashboardRenderer
import com.quameren.desktop.dashboard.DashboardViewChecker
import com.quameren.desktop.dashboard.HostedDashboardClient
import com.quameren.desktop.dashboard.PublicationCandidateStore
import com.quameren.desktop.dashboard.PublicationRecord
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.domain.repository.ProjectRepository
import com.quameren.desktop.domain.repository.SettingsRepository
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.io.File

internal class IpekMcpDashboardService(
    private val projectRepository: ProjectRepository,
    private val settingsRepository: SettingsRepository,
    private val datastore: ProjectDbStore,
    private val analytics: AnalyticsTracker,
    private val renderer: DashboardRenderer,
    private val publicationAppDataDir: File?,
    private val hostedPublisher: HostedDashboardClient,
    private val viewRunner: DashboardViewChecker,
) {
    private val buildMutex = Mutex()
    private val publishMutex = Mutex()

    /**
     * Without an app-data directory, the store's own default location is used.
     */
    private fun publicationStore(projectId: String, storeKey: String) =
        publicationAppDataDir?.let { PublicationCandidateStore(projectId, storeKey, it) }
            ?: PublicationCandidateStore(projectId, storeKey)

    /**
     * buildMutex allows one prepare at a time. It is separate from publishMutex, so listing
     * destinations is not blocked by a running prepare.
     */
    suspend fun preparePublication(args: JsonObject): ControlToolResult = buildMutex.withLock {
        // Anything other than an explicit true, including a missing flag, refuses the prepare.
        if (args.bool("confirmPrepare") != true) {
            throw IllegalArgumentException("prepare_dashboard_publication requires confirmPrepare=true.")
        }
        val expectedArtifactHash = args.text("expectedArtifactHash")
        // Only 64 lowercase hex characters pass, so an uppercase or truncated hash is rejected
        // before any project or store is resolved.
        require(expectedArtifactHash != null && expectedArtifactHash.matches(Regex("[a-f0-9]{64}"))) {
            "A reviewed active artifact hash is required."
        }
        val project = SessionHolder.resolveProject(projectRepository) ?: return@withLock noProject()
        // Having no analytics store is reported the same way as having no open project.
        val store = currentStore(args) ?: return@withLock noProject()
        // The canonical path gives the publisher and the candidate loader the same absolute
        // directory.
        val projectDir = File(project.folderPath).canonicalFile
        // use closes the active loader once prepare returns or throws, before the project check
        // below.
        DashboardLoader(analyticsStore = store).use { activeLoader ->
            val publisher = DashboardPublisher2(
                projectDir = projectDir,
                analyticsStoreKey = store.key(),
                analyticsStore = store,
                activeLoader = activeLoader,
                projectStore = datastore,
                pendingStore = publicationStore(project.id, store.key()),
                record = PublicationRecord(project.id, store.key(), settingsRepository),
                candidateLoaderFactory = { publicationLoader(project, projectDir) },
                candidatePublisher = DashboardPublisher(renderer = renderer, viewChecker = viewRunner),
                analytics = analytics,
            )
            publisher.prepare(expectedArtifactHash)
        }
        // The open project may have changed while the snapshot was being prepared.
        if (SessionHolder.resolveProject(projectRepository)?.id != project.id) {
            return@withLock failure(
                "project_changed",
                "The snapshot was prepared for the previous project. Reopen that project to inspect it.",
            )
        }
        // This still runs under buildMutex, so no other prepare can replace the snapshot before it
        // is inspected.
        inspectPublication(args)
    }

    // Lists the destinations assigned to the signed-in publisher; no credentials are included.
    private suspend fun listHostedDestinations(): ControlToolResult = publishMutex.withLock {
        if (!publisherSignedIn()) return@withLock publisherSignInRequired()
        val destinations = hostedPublisher.listDestinations()
        // An empty destination list is still a successful result, not a failure.
        val summary = if (destinations.isEmpty()) {
            "The signed-in publisher has no hosted dashboard destinations. Contact support@dashboards.example to request one."
        } else {
            "Loaded ${destinations.size} assigned hosted dashboard destination${if (destinations.size == 1) "" else "s"}."
        }
        ok(
            summary,
            buildJsonObject {
                put("publisherSignedIn", true)
                putJsonArray("destinations") { destinations.forEach { add(hostedDestinationJson(it)) } }
                put("credentialsExposed", false)
            },
        )
    }

}
