package com.quameren.desktop.dashboard

import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.analytics.NoopAnalytics
import com.quameren.desktop.automation.persistence.AutomationStore
import com.quameren.desktop.core.AppPaths
import com.quameren.desktop.dashboard.ActionOutcome.MessageOutcome
import com.quameren.desktop.dashboard.ActionOutcome.StaleOutcome
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.domain.repository.SettingsRepository
import com.quameren.dashboard.sdk.DashboardView
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns one open project's dashboard lifecycle: published manifest, operational projection, Run lifecycle and publication.
 */
class DashboardSession(
    projectId: String,
    private val dataDirectory: File,
    val dashboardId: String = "project-dashboard",
    projectDbStore: ProjectDbStore,
    automationStore: AutomationStore,
    projectionReconciler: ProjectionReconciler,
    settingsRepository: SettingsRepository? = null,
    private val analytics: AnalyticsTracker = NoopAnalytics,
    renderer: DashboardRenderer = DashboardRenderer(),
    private val fallbackSource: DashboardAvailability = DashboardAvailability.Available(emptyList()),
    /** Re-checked before dashboard work; false means the dashboard no longer exists. */
    private val existenceCheck: () -> Boolean = { true },
    lastGoodFile: File = AppPaths.dataRoot(),
) : AutoCloseable {
    private val logger = KotlinLogging.logger {}
    private val operationalProjection = DashboardRenderCache(dataDirectory, dashboardId)
    private val publishedStore = DashboardStore(
        projectId = projectId,
        dataDirectory = dataDirectory,
        settingsRepository = settingsRepository,
        dashboardId = dashboardId,
    )
    private val projectionCache =
        StaticPreviewGenerator(dataDirectory, dashboardId, publishedStore::renderState)
    private val mutableState = MutableStateFlow(DashboardProjectSessionState())
    val state: StateFlow<DashboardProjectSessionState> = mutableState.asStateFlow()

    // run-health picks its own bundled view and counts as available without a published manifest.
    private val isRunHealth = dashboardId == "run-health"
    private val bundledView: DashboardView = if (isRunHealth) RunHealthView() else WindowService()

    private val layoutLoader = DashboardLoader(publishedStore)
    private val pages = DashboardSettingsPage(publishedStore)
    @Volatile
    private var javaScriptToken: String? = null
    private val runCoordinator = DashboardRunLoader(
        projectId = projectId,
        dataDirectory = dataDirectory,
        projectDbStore = projectDbStore,
        automationStore = automationStore,
    )
    // Written by checkRunsAvailable and read by withStaleWarning's default, possibly from
    // different threads.
    @Volatile
    private var actionable = true
    val generator = DashboardPublisher2(
        dataDirectory = dataDirectory,
        dashboardId = dashboardId,
        publishedStore = publishedStore,
        previewLoader = layoutLoader,
        projectDbStore = projectDbStore,
        catalogStore = PublicationCandidateStore(projectId, dashboardId),
        localBundle = PublicationRecord(projectId, dashboardId, settingsRepository),
        hitlReader = { runCoordinator.loadHumanDecisions() },
        pipeline = DashboardPublisher(renderer = renderer),
        analytics = analytics,
    )
    val scheduler = HostedDashboardFactory.connect()
    private val actionDispatcher = DashboardActions(
        dataDirectory = dataDirectory,
        fallbackView = bundledView,
        projectDbStore = projectDbStore,
        projectionReconciler = projectionReconciler,
        auditLog = ActionAuditLog(dataDirectory, dashboardId),
        analytics = analytics,
        linkResolver = { url -> resolveLink(url) },
        activeView = { resolveDashboardView() },
        currentIdentity = ::resolveArtifactHash,
        allowedHosts = { collectAllowedHosts() },
    )
    private val refreshCoordinator = DashboardDataService()
    private val refreshChecker = BundleHistory()
    val throttle = ElapsedTimeGate()
    private val lastGoodStore = DashboardLastGoodData(projectId, dashboardId, lastGoodFile)
    private val lastRefreshTimes = java.util.Collections.synchronizedMap(LruLongMap())
    private val inFlightKeys = java.util.Collections.synchronizedSet(java.util.Collections.newSetFromMap(BoundedFlagMap()))
    val callbacks: DashboardCallbacks = ScopedUriPolicy(this)
    private val pageSource = DashboardBridge(this, projectDbStore)

    private val actionController = DashboardRenderServer(
        DashboardRouteDependencies(
            actions = listOf("overview"),
            pages = { resolvePages() },
            renderer = RenderDashboardLambda(this, renderer, projectDbStore)::renderView,
            unavailablePage = ViewStateLambda(this)::resolveView,
            onResult = { loaded, stateValue -> applyLoadResult(loaded, stateValue) },
            onStateChanged = ManifestStateLambda(this)::processState,
            resolveEditor = actionDispatcher::resolveManifest,
            resolvePublication = actionDispatcher::resolveHandle,
            resolveExport = actionDispatcher::resolveAlt,
            requiresAction = { isJavascriptReady() },
            generationId = { javaScriptToken },
            overviewPage = { renderOverview() },
            renderPage = { stateValue -> renderPage(stateValue) },
            resolveFile = { s1, s2 -> buildActionRequest(s1, s2) },
            executeAction = { s1, s2, s3, map -> executeAction(s1, s2, s3, map) },
            analytics = analytics,
            actionBridge = pageSource,
        ),
    )

    /** Browser URL of a publication candidate's entry, or null while no server is running. */
    fun publicationUrl(candidate: DashboardPublicationCandidate): String? {
        // Null until startServer has stored an endpoint, and again after close.
        val current = mutableState.value.server ?: return null
        return current.buildUrl() + "publication/" + candidate.summary.nonce + "/" + candidate.manifest.entryPath
    }

    suspend fun startServer() {
        // Only dashboards with content check Runs; others keep the previous actionable value,
        // initially true. A failed check never stops the server from starting.
        if (isAvailable()) {
            checkRunsAvailable("start")
        }
        // On failure the previous server endpoint is kept and only the error is set, using fixed
        // text when the exception has no message.
        runCatching { actionController.ensureEndpoint() }
            .onSuccess { endpoint -> mutableState.value = mutableState.value.copy(server = endpoint) }
            .onFailure { error ->
                mutableState.value = mutableState.value.copy(
                    error = error.message ?: "Dashboard server could not start",
                )
            }
    }

    fun trackDashboardViewed() {
        analytics.track(
            AnalyticsEvent.DASHBOARD_VIEWED,
            mapOf(
                "has_dashboard" to (publishedStore.currentManifest() != null || projectionCache.hasPreview()),
                "dashboard_id" to dashboardId,
                "page" to "overview",
                "render_source" to mutableState.value.freshnessState?.name?.lowercase(),
            ),
        )
    }

    fun trackRefreshClicked() {
        analytics.track(
            AnalyticsEvent.DASHBOARD_REFRESH_CLICKED,
            mapOf(
                "dashboard_id" to dashboardId,
                "had_run_badge" to mutableState.value.contextStale,
            ),
        )
        // The click acknowledges a pending Run update.
        mutableState.value = mutableState.value.copy(contextStale = false)
    }

    fun trackPageViewed(page: String, depth: Int) {
        analytics.track(
            AnalyticsEvent.DASHBOARD_PAGE_VIEWED,
            mapOf(
                "dashboard_id" to dashboardId,
                "page" to page,
                "depth" to depth.coerceAtLeast(0),
            ),
        )
    }

    /**
     * Reloads Run history; a dashboard that has already rendered is then flagged with a pending Run update.
     */
    suspend fun refreshRunHistory(reason: String?) {
        runCatching { runCoordinator.loadSnapshot(reason) }
            .onFailure { error ->
                mutableState.value = mutableState.value.copy(
                    error = error.message ?: "Run history could not be updated",
                )
            }
        // This runs even when the snapshot load failed, so a rendered dashboard is still flagged.
        // Before the first render (no metadata) nothing is flagged.
        if (mutableState.value.metadata != null) {
            mutableState.value = mutableState.value.copy(contextStale = true)
        }
    }

    // The route server stops before the loader closes, because its routes call into the loader.
    // State is then reset to a fresh default.
    override fun close() {
        actionController.stop()
        layoutLoader.close()
        mutableState.value = DashboardProjectSessionState()
    }

    // Identity precedence is the manifest's artifact hash, then the preview identity, then a fixed
    // fallback, so it is never null.
    private fun resolveArtifactHash(): String =
        publishedStore.currentManifest()?.artifactHash
            ?: (projectionCache.readPreview()?.identity ?: "projection-overview-v1")

    private fun lastGoodKey(manifest: DashboardTrustedManifest): String =
        DashboardLastGoodData.buildKey(manifest) { link -> resolveLinkWithManifest(manifest, link) }

    // Without a published manifest the constructor's fallback is used, which defaults to available
    // with no entries.
    private fun resolveSource(): DashboardAvailability =
        publishedStore.currentManifest()?.let { manifest -> publishedStore.availabilityFor(manifest) }
            ?: fallbackSource

    private fun isAvailable(): Boolean =
        isRunHealth || this.publishedStore.currentManifest() != null

    // A throwing existence check counts as "no longer exists", so every guarded route treats it
    // like a deleted dashboard.
    private fun dashboardExists(): Boolean = runCatching(existenceCheck).getOrDefault(false)

    private fun requireDashboard() {
        if (!dashboardExists()) error("This dashboard no longer exists. Choose another dashboard.")
    }

    /** Refreshes the Run projection; the outcome decides whether dashboard actions stay enabled. */
    private suspend fun checkRunsAvailable(reason: String): Boolean =
        runCatchingSuspend(
            { runCoordinator.checkRunAvailable() },
            onFailure = { error -> reportRefreshFailure(reason, error) },
        ).also { actionable = it }

    private fun withStaleWarning(
        stateValue: DashboardRenderOutput,
        projectsAvailable: Boolean = actionable,
    ): DashboardRenderOutput =
        if (projectsAvailable || !isAvailable()) {
            stateValue
        } else {
            stateValue.addBanner(
                "Run and Automation history could not refresh. Showing the last available dashboard data.",
            )
        }

    private fun resolveLink(request: String): String =
        publishedStore.resolveLink(request, publishedStore.currentManifest())

    private fun resolveDashboardView(): DashboardView =
        layoutLoader.loadActive()?.createView() ?: bundledView

    // Evidence hosts and publication hosts are merged with duplicates dropped. Empty when nothing
    // is published, so no external host is allowed.
    private fun collectAllowedHosts(): Set<String> {
        val manifest = publishedStore.currentManifest() ?: return emptySet()
        return (manifest.evidenceLinkHosts + manifest.publication?.externalLinkHosts.orEmpty()).toSet()
    }

    /** Pages of the published manifest, or just the overview when there is none or the dashboard is gone. */
    private fun resolvePages(): List<String> =
        if (dashboardExists()) {
            publishedStore.currentManifest()?.pages ?: listOf("overview")
        } else {
            listOf("overview")
        }

    // A successful load replaces any pending Run badge and earlier error.
    private fun applyLoadResult(loaded: DashboardRenderOutput, stateValue: FreshnessSource) {
        mutableState.value = mutableState.value.copy(
            metadata = loaded.metadata,
            freshnessState = stateValue,
            contextStale = false,
            error = null,
        )
    }

    // Three-way result: false when the dashboard is gone. Otherwise true or false by whether the
    // active view's script is non-blank. When there is no active view or script, the result is
    // null if a manifest is published and false if none is.
    private fun isJavascriptReady(): Boolean? {
        if (!dashboardExists()) return false
        return layoutLoader.loadActive()?.createView()?.javascript()
            ?.isNotBlank() ?: if (publishedStore.currentManifest() != null) null else false
    }

    private fun renderOverview(): String {
        // error() throws IllegalStateException, carrying the message to the route.
        requireDashboard()
        return pages.renderPage()
    }

    private fun renderPage(pageName: String): String {
        requireDashboard()
        return pages.saveSettings(pageName)
    }

    // Null when the dashboard is gone, instead of resolving against stale data.
    private fun buildActionRequest(
        actionId: String,
        requestBody: String,
    ): DashboardActionRouteRequest? =
        if (!dashboardExists()) null else generator.findPublicationFile(actionId, requestBody)

    // Null when the dashboard is gone; nothing is executed.
    private fun executeAction(
        actionId: String,
        requestBody: String,
        stateValue: String,
        observed: Map<String, String>,
    ): String? =
        if (!dashboardExists()) null else generator.renderPage(actionId, requestBody, stateValue, observed)

    private fun resolveLinkWithManifest(
        manifest: DashboardTrustedManifest,
        request: String,
    ): String = publishedStore.resolveLink(request, manifest)

    private fun reportRefreshFailure(
        reason: String,
        error: Exception,
    ) {
        logger.warn(error) { refreshFailureMessage(reason) }
        // simpleName is null for anonymous exception classes, which are reported as an empty rule.
        analytics.track(
            AnalyticsEvent.DASHBOARD_PROJECTION_REFRESH_FAILED,
            mapOf(
                "stage" to reason,
                "rule" to error::class.simpleName.orEmpty(),
            ),
        )
    }

    private fun refreshFailureMessage(reason: String): String =
        "Dashboard operational projection refresh failed during $reason"

    companion object {
        /**
         * 1 to 100 letters, digits, underscores or hyphens; e.g. "run_health-2" matches, "a b"
         * does not.
         */
        private val ID_PATTERN = Regex("[A-Za-z0-9_-]{1,100}")

        /**
         * The prefix test ignores case, so "IPEK-x" is reserved too.
         */
        private fun isReservedId(id: String): Boolean = id.startsWith("ipek-", ignoreCase = true)

        private val STALE_DATA_MESSAGE =
            StaleOutcome("The dashboard data changed since this page loaded. It was reloaded; try again.")

        private val RESERVED_ACTION_ERROR = MessageOutcome(
            title = "Action not completed",
            message = "Action ids starting with \"ipek-\" are reserved for Ipek.",
            duplicate = false,
            appliedChange = false,
        )
    }
}
