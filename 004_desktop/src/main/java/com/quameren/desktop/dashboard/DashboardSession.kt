/*
 * Coordinates one project's dashboard by wiring together a manifest store, artifact loader, Run
 * loader, publisher, action dispatcher and a local render server, and by publishing a StateFlow of
 * session state that server start, Run refreshes, page fetches, cache lookups and presentation
 * callbacks all copy and replace. The inner DashboardBridge serves the data dashboard to the view:
 * a descriptor, a fresh bundle from fetchPage or a last-good bundle from lookupPage, and gated
 * actions and external links. Both fetchPage and lookupPage record the bundle in refreshChecker,
 * and findPage, runAction, runActionWithData and openLink only succeed once a bundle whose
 * revision matches the current manifest's artifact hash is recorded there. Most entry points
 * re-run the existence check before doing work, so a deleted dashboard yields null, an error or an
 * overview-only page list.
 */
package com.quameren.desktop.dashboard

import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.analytics.NoopAnalytics
import com.quameren.desktop.automation.persistence.AutomationStore
import com.quameren.desktop.core.AppPaths
import com.quameren.desktop.dashboard.ActionOutcome.MessageOutcome
import com.quameren.desktop.dashboard.ActionOutcome.Stale
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.domain.repository.SettingsRepository
import com.quameren.dashboard.sdk.DashboardView
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.net.URI

/**
 * Owns one open project's dashboard lifecycle: published manifest, operational projection, Run lifecycle and publication.
 */
class DashboardSession(
    projectId: String,
    internal val dataDirectory: File,
    val dashboardId: String = "project-dashboard",
    projectDbStore: ProjectDbStore,
    automationStore: AutomationStore,
    projectionReconciler: ProjectionReconciler,
    settingsRepository: SettingsRepository? = null,
    private val analytics: AnalyticsTracker = NoopAnalytics,
    renderer: DashboardRenderer = DashboardRenderer(),
    internal val fallbackSource: DashboardAvailability = DashboardAvailability.Available(emptyList()),
    /** Re-checked before dashboard work; false means the dashboard no longer exists. */
    private val existenceCheck: () -> Boolean = { true },
    lastGoodFile: File = AppPaths.dataRoot(),
) : AutoCloseable {
    private val logger = KotlinLogging.logger {}
    internal val operationalProjection = DashboardRenderCache(dataDirectory, dashboardId)
    internal val publishedStore = DashboardStore(
        databaseId = projectId,
        projectRoot = dataDirectory,
        settings = settingsRepository,
        dashboardId = dashboardId,
    )
    // Consulted by trackDashboardViewed and resolveArtifactHash whenever no manifest is published.
    internal val projectionCache =
        StaticPreviewGenerator(dataDirectory, dashboardId, RenderStateReference(this))
    // The only writable copy of session state; every update copies the current value, and close
    // resets it to a fresh default.
    private val mutableState = MutableStateFlow(DashboardProjectSessionState())
    val state: StateFlow<DashboardProjectSessionState> = mutableState.asStateFlow()

    // The "run-health" id counts as available even without a published manifest and selects
    // RunHealthView as the bundled view.
    private val isRunHealth = dashboardId == "run-health"
    // Used by resolveDashboardView when the loader has no active artifact, and given to
    // DashboardActions as its fallback view.
    internal val bundledView: DashboardView = if (isRunHealth) RunHealthView() else EmptyDashboardView()

    internal val layoutLoader = DashboardLoader(publishedStore)
    private val pages = DashboardSettingsPage(publishedStore)
    // Volatile so that the CSS stored by setRenderKey is visible to the render server's
    // authoredStylesheet lambda.
    @Volatile
    private var lastAuthoredCss: String? = null
    internal val runCoordinator = DashboardRunLoader(
        workspaceName = projectId,
        rootDir = dataDirectory,
        snapshotWriter = projectDbStore,
        automationStore = automationStore,
    )
    // Result of the most recent checkRunsAvailable; it starts true, so withStaleWarning adds no
    // notice before the first check runs.
    @Volatile
    private var actionable = true
    internal val generator = DashboardPublisher2(
        dashboardDir = dataDirectory,
        dashboardId = dashboardId,
        manifestStore = publishedStore,
        dashboardLoader = layoutLoader,
        hostSession = projectDbStore,
        stateStore = PublicationCandidateStore(projectId, dashboardId),
        ui = PublicationRecord(projectId, dashboardId, settingsRepository),
        uploader = PrepareSuspendAction(this)::runSuspend,
        publisher = DashboardPublisher(renderer = renderer),
        analytics = analytics,
    )
    /** The publish dialog's steps (prepare the snapshot) and their analytics. */
    internal val automation: DashboardPublisher2 get() = generator
    val scheduler = HostedDashboardFactory.connect()
    // The link, view, identity and host lambdas are evaluated on each call, so they read whichever
    // manifest and artifact are current at that moment rather than those present at construction.
    internal val actionDispatcher = DashboardActions(
        dataDirectory = dataDirectory,
        fallbackView = bundledView,
        projectDbStore = projectDbStore,
        projectionReconciler = projectionReconciler,
        auditLog = ActionAuditLog(dataDirectory, dashboardId),
        analytics = analytics,
        linkResolver = { url -> resolveLink(url) },
        activeView = { resolveDashboardView() },
        currentIdentity = CurrentIdentityRef(this),
        allowedHosts = { collectAllowedHosts() },
    )
    internal val refreshCoordinator = DashboardDataService()
    // Holds the latest bundle per id; findPage only trusts an entry whose revision matches the
    // current manifest's artifact hash.
    internal val refreshChecker = BundleHistory()
    // Shared by openLink and runAction; a false consumeIfFresh result rejects the request with a
    // message asking the user to click again.
    val throttle = ElapsedTimeGate()
    // Last-good bundles are saved and loaded under the manifest's artifact hash plus the parameter
    // digest from lastGoodKey.
    internal val lastGoodStore = DashboardLastGoodData(projectId, dashboardId, lastGoodFile)
    // Maps a bundle id to the milliseconds its last fetch took, with 0 for bundles served from the
    // last-good cache; reported as duration_ms when a render completes.
    private val lastRefreshTimes = java.util.Collections.synchronizedMap(LruLongMap())
    // A set view over BoundedFlagMap; add returns false for a key that is already present, which
    // acknowledgeNotice uses to report each render outcome once.
    private val inFlightKeys = java.util.Collections.synchronizedSet(java.util.Collections.newSetFromMap(BoundedFlagMap()))
    internal val pageSource = DashboardBridge(projectDbStore)
    val callbacks: com.quameren.desktop.dashboard.DashboardBridge = ScopedUriPolicy(this)

    // Every lambda closes over this session, so each request re-reads existence, pages and
    // manifest; interactive is true only when isJavascriptReady returns true, and a null result
    // counts as not interactive.
    private val actionController = DashboardRenderServer(
        DashboardRouteDependencies(
            pages = listOf("overview"),
            currentPages = { resolvePages() },
            render = RenderDashboardLambda(this, renderer, projectDbStore)::renderView,
            loadCached = ViewStateLambda(this)::resolveView,
            onPresented = { loaded, stateValue -> applyLoadResult(loaded, stateValue) },
            handleAction = ManifestStateLambda(this)::processState,
            confirmation = actionDispatcher::loadPendingAction,
            actionMessage = actionDispatcher::findNotice,
            takeNotice = actionDispatcher::findWarning,
            interactive = { isJavascriptReady() == true },
            authoredStylesheet = { lastAuthoredCss },
            settingsPage = { renderOverview() },
            applySettings = { stateValue -> renderPage(stateValue) },
            publicationFile = { s1, s2 -> buildActionRequest(s1, s2) },
            publicationShell = { s1, s2, s3, map -> executeAction(s1, s2, s3, map) },
            analytics = analytics,
            data = pageSource,
        ),
    )

    /** Browser URL of a publication candidate's entry, or null while no server is running. */
    fun publicationUrl(candidate: DashboardPublicationCandidate): String? {
        // Returns null until startServer has stored an endpoint; with nonce "n1" and entry path
        // "index.html" the result is buildUrl() followed by "publication/n1/index.html".
        val current = mutableState.value.server ?: return null
        return current.buildUrl() + "publication/" + candidate.summary.nonce + "/" + candidate.manifest.entryPath
    }

    suspend fun startServer() {
        // The Run check only runs for an available dashboard; its outcome is stored in actionable,
        // and any failure is logged and tracked rather than thrown.
        if (isAvailable()) {
            checkRunsAvailable("start")
        }
        // A failed start leaves server null and stores the message, or a generic text, in error,
        // so publicationUrl keeps returning null.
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
                "render_source" to mutableState.value.renderSource?.name?.lowercase(),
            ),
        )
    }

    fun trackRefreshClicked() {
        // had_run_badge records the flag before the next statement clears it.
        analytics.track(
            AnalyticsEvent.DASHBOARD_REFRESH_CLICKED,
            mapOf(
                "dashboard_id" to dashboardId,
                "had_run_badge" to mutableState.value.runCompletedSinceRender,
            ),
        )
        // The click acknowledges a pending Run update.
        mutableState.value = mutableState.value.copy(runCompletedSinceRender = false)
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
        // A failed reload records an error but does not stop the method; the pending Run flag is
        // still raised below.
        runCatching { runCoordinator.loadSnapshot() }
            .onFailure { error ->
                mutableState.value = mutableState.value.copy(
                    error = error.message ?: "Run history could not be updated",
                )
            }
        // Metadata is set only once a render or cached bundle has been applied, so a dashboard
        // that never rendered gets no pending-update flag.
        if (mutableState.value.metadata != null) {
            mutableState.value = mutableState.value.copy(runCompletedSinceRender = true)
        }
    }

    override fun close() {
        // Stops the server before closing the loader so no request is served with a closed loader,
        // then resets state, which also clears server and error.
        actionController.stop()
        layoutLoader.close()
        mutableState.value = DashboardProjectSessionState()
    }

    // Falls back from the published manifest's hash to the preview's identity, then to the fixed
    // "projection-overview-v1" when neither exists.
    internal fun resolveArtifactHash(): String =
        publishedStore.currentManifest()?.artifactHash
            ?: (projectionCache.readPreview()?.identity ?: "projection-overview-v1")

    private fun lastGoodKey(manifest: DashboardTrustedManifest): String =
        DashboardStore.keyOf(
            manifest.parameters.joinToString("\u001f") { link ->
                link.propertyName + "=" + resolveLinkWithManifest(manifest, link.propertyName).orEmpty()
            },
        )

    // Availability comes from the published manifest when one exists; otherwise the constructor's
    // fallbackSource is used.
    internal fun resolveSource(): DashboardAvailability =
        publishedStore.currentManifest()?.let { manifest -> publishedStore.availabilityOf(manifest) }
            ?: fallbackSource

    internal fun isAvailable(): Boolean =
        isRunHealth || this.publishedStore.currentManifest() != null

    // An exception thrown by the existence check counts as the dashboard being gone.
    internal fun dashboardExists(): Boolean = runCatching(existenceCheck).getOrDefault(false)

    internal fun requireDashboard() {
        // error() throws IllegalStateException with this text, which reaches the caller of the
        // rendering or bridge method.
        if (!dashboardExists()) error("This dashboard no longer exists. Choose another dashboard.")
    }

    /** Refreshes the Run projection; the outcome decides whether dashboard actions stay enabled. */
    internal suspend fun checkRunsAvailable(reason: String): Boolean =
        try {
            // Whatever this returns becomes actionable through the also block below.
            runCoordinator.checkRunAvailable(null)
        } catch (error: Exception) {
            // Cancellation is rethrown so a cancelled coroutine stops instead of being reported as
            // a refresh failure.
            if (error is kotlinx.coroutines.CancellationException) throw error
            reportRefreshFailure(reason, error)
            // A failed check disables actions by storing false in actionable.
            false
        }.also { actionable = it }

    internal fun withStaleWarning(
        stateValue: DashboardRenderOutput,
        projectsAvailable: Boolean = actionable,
    ): DashboardRenderOutput =
        if (projectsAvailable || !isAvailable()) {
            stateValue
        } else {
            stateValue.withNotice(
                "Run and Automation history could not refresh. Showing the last available dashboard data.",
            ) ?: stateValue
        }

    // Resolves a setting through the current manifest; returns null when none is published.
    private fun resolveLink(request: String): String? =
        publishedStore.currentManifest()?.let { manifest -> publishedStore.settingValue(request, manifest) }

    // Prefers a view from the loader's active artifact and falls back to the bundled view.
    private fun resolveDashboardView(): DashboardView =
        layoutLoader.loadActive()?.createView() ?: bundledView

    private fun collectAllowedHosts(): Set<String> {
        val manifest = publishedStore.currentManifest() ?: return emptySet()
        // Evidence hosts and publication hosts are merged and de-duplicated; with no manifest no
        // host is allowed.
        return (manifest.evidenceLinkHosts + manifest.publication?.externalLinkHosts.orEmpty()).toSet()
    }

    /** Pages of the published manifest, or just the overview when there is none or the dashboard is gone. */
    private fun resolvePages(): List<String> =
        if (dashboardExists()) {
            // Falls back to the single overview page when the manifest is missing, and also when
            // the dashboard is gone.
            publishedStore.currentManifest()?.pages ?: listOf("overview")
        } else {
            listOf("overview")
        }

    private fun applyLoadResult(loaded: DashboardRenderOutput, stateValue: FreshnessSource) {
        // Presenting a render clears both the pending Run flag and any earlier error.
        mutableState.value = mutableState.value.copy(
            metadata = loaded.metadata,
            renderSource = stateValue,
            runCompletedSinceRender = false,
            error = null,
        )
    }

    /** Keeps the authored stylesheet of the output last shown, served as the page's authored CSS. */
    internal fun setRenderKey(output: DashboardRenderOutput) {
        lastAuthoredCss = output.authoredCss
    }

    // Returns three states: false when the dashboard is gone, otherwise whether the active view
    // has non-blank script; when no view exists it returns null if a manifest is published and
    // false if none is.
    private fun isJavascriptReady(): Boolean? {
        if (!dashboardExists()) return false
        return layoutLoader.loadActive()?.createView()?.javascript()
            ?.isNotBlank() ?: if (publishedStore.currentManifest() != null) null else false
    }

    private fun renderOverview(): String {
        // Throws before the settings page is rendered if the dashboard was deleted.
        requireDashboard()
        return pages.renderPage()
    }

    private fun renderPage(pageName: String): String {
        // Throws before settings are saved if the dashboard was deleted.
        requireDashboard()
        return pages.saveSettings(pageName)
    }

    private fun buildActionRequest(
        actionId: String,
        requestBody: String,
    ): DashboardAsset? =
        if (!dashboardExists()) null else generator.findPublicationFile(actionId, requestBody)

    private fun executeAction(
        actionId: String,
        requestBody: String,
        stateValue: String,
        observed: Map<String, List<String>>,
    ): String? =
        if (!dashboardExists()) null else generator.renderPage(actionId, requestBody, stateValue, observed)

    private fun resolveLinkWithManifest(
        manifest: DashboardTrustedManifest,
        request: String,
    ): String? = publishedStore.settingValue(request, manifest)

    private fun reportRefreshFailure(
        reason: String,
        error: Exception,
    ) {
        // Logs the exception with the stage name and tracks the stage plus the exception's simple
        // class name, never its message.
        logger.warn(error) { refreshFailureMessage(reason) }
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
         * Accepts 1 to 100 letters, digits, underscores or hyphens, so "run-1" passes and "run.1"
         * or a 101-character id fails.
         */
        private val ID_PATTERN = Regex("[A-Za-z0-9_-]{1,100}")

        /**
         * The prefix check ignores case, so "IPEK-x" is reserved as well.
         */
        private fun isReservedId(id: String): Boolean = id.startsWith("ipek-", ignoreCase = true)

        /**
         * Returned when no data dashboard manifest exists or when the caller's bundle no longer
         * matches the current artifact.
         */
        private val STALE_DATA_MESSAGE =
            Stale("The dashboard data changed since this page loaded. It was reloaded; try again.")

        private val RESERVED_ACTION_ERROR = MessageOutcome(
            title = "Action not completed",
            message = "Action ids starting with \"ipek-\" are reserved for Ipek.",
            refresh = false,
            opensSettings = false,
        )
    }

    /**
     * Serves the active data dashboard to the dashboard view: its shell
     * descriptor, data bundles, form and button actions, and external links.
     * The [projectDb] store supplies the data for bundles.
     */
    inner class DashboardBridge(private val projectDb: ProjectDbStore) : DashboardDataSource {

        /** The shell descriptor of the active data dashboard, or null when the
         *  dashboard is unavailable, is not a data dashboard, its artifact is
         *  not loaded, or its view cannot be created. */
        override val descriptor: DashboardDataDescriptor? get() {
            // Each precondition below returns null rather than throwing, so the view gets no
            // descriptor instead of an error.
            if (!dashboardExists()) return null
            val manifest = publishedStore.currentManifest()?.takeIf { it.isDataDashboard } ?: return null
            // The loaded artifact must carry the manifest's own hash, so an artifact left over
            // from a previous build is not described.
            val artifact = layoutLoader.loadActive()
                ?.takeIf { it.manifest.artifactHash == manifest.artifactHash } ?: return null
            // A view that cannot be created also yields a null descriptor.
            val view = runCatching { artifact.createView(false) }.getOrNull()
                ?: return null
            // A failed title lookup falls back to a generic title.
            val title = runCatching { DashboardCatalogStore(dataDirectory).findDashboard(dashboardId)?.title }
                .getOrNull() ?: "Ipek dashboard"
            // A failed pending dashboard is shown as a notice beside the
            // active dashboard.
            val notice = buildList {
                // A pending build with status "failed" adds one warning notice; the active
                // dashboard is still described.
                if (publishedStore.buildState().pendingStatus == "failed") {
                    add(DashboardShellNotice(
                        failureMessage(true, false), "warn",
                    ))
                }
            }
            // External hosts are de-duplicated with distinct, keeping their first-seen order.
            return DashboardDataDescriptor(
                title = title,
                pages = manifest.pages,
                identity = manifest.artifactHash,
                hasAuthoredCss = !view.stylesheet().isNullOrBlank(),
                hasScript = !view.javascript().isNullOrBlank(),
                externalLinkHosts = (manifest.evidenceLinkHosts + manifest.publication?.externalLinkHosts.orEmpty())
                    .distinct(),
                mode = "app",
                canAct = true,
                notices = notice,
            )
        }

        /**
         * Requires an existing data dashboard whose matching artifact is loaded, refreshes Run
         * history, loads a fresh bundle, records it with its timing, marks state FRESH and saves
         * it as the last-good bundle.
         */
        override suspend fun fetchPage(): DashboardBundle {
            requireDashboard()
            val manifest = publishedStore.currentManifest()?.takeIf { it.isDataDashboard }
                ?: throw DashboardException("This dashboard is not a data dashboard.")
            val artifact = layoutLoader.loadActive()
                ?.takeIf { it.manifest.artifactHash == manifest.artifactHash }
                ?: throw DashboardException(
                    "The active dashboard could not be loaded. Rebuild and activate it."
                )
            // A view that cannot be created becomes a DashboardException carrying the original
            // error as its cause.
            val view = runCatching { artifact.createView() }
                .getOrElse { error ->
                    throw DashboardException(
                        error.message ?: "The dashboard settings are incomplete.",
                        error,
                    )
                }
            val started = System.nanoTime()
            // This also updates actionable, so a failed refresh disables actions for the session
            // as well as marking this bundle.
            val refreshed = checkRunsAvailable("render")
            val freshness = if (refreshed) emptyList() else listOf(
                "Run and Automation history could not refresh. Showing the last available dashboard data.",
            )
            val loaded = refreshCoordinator.load(
                bundleDir = dataDirectory,
                bundleId = dashboardId,
                view = view,
                pages = manifest.pages,
                pagesHash = manifest.artifactHash,
                store = projectDb,
                availability = resolveSource(),
                allowEverything = true,
            )
            // The bundle is rebuilt only when a freshness warning exists, copying every field and
            // appending that warning to the existing warnings.
            val bundle = if (freshness.isEmpty()) loaded else DashboardBundle(
                loaded.dashboardId, loaded.generatedAt, loaded.revision, loaded.declaration, loaded.dataAsOf,
                loaded.freshness, loaded.assets, loaded.datasets, loaded.diagnostics, loaded.durationMillis,
                loaded.notices, loaded.warnings + freshness, loaded.externalLinkHosts,
            )
            // Recording the bundle makes it visible to findPage and therefore to actions and
            // links.
            refreshChecker.remember(bundle)
            // Elapsed nanoseconds are clamped to zero and then converted to whole milliseconds, so
            // 2,500,000 ns becomes 2.
            lastRefreshTimes[bundle.dashboardId] = ((System.nanoTime() - started).coerceAtLeast(0L)) / 1_000_000L
            mutableState.value = mutableState.value.copy(
                metadata = bundle.renderMetadata(),
                renderSource = FreshnessSource.FRESH,
                runCompletedSinceRender = false,
                error = null,
            )
            // The bundle is saved only after a full successful load, under the same key lookupPage
            // reads.
            lastGoodStore.save(bundle, lastGoodKey(manifest))
            return bundle
        }

        /** A cached bundle for the current data dashboard's artifact and the
         *  given page, or null when none is cached. */
        override fun lookupPage(pageId: String): DashboardBundle? {
            // Serves the last-good bundle for the current artifact hash and parameter digest;
            // pageId is passed only as the load reason and does not select the entry.
            if (!dashboardExists()) return null
            val manifest = publishedStore.currentManifest()?.takeIf { it.isDataDashboard }
                ?: return null
            val bundle = lastGoodStore.load(
                revision = manifest.artifactHash,
                parameterDigest = lastGoodKey(manifest),
                dashboardId = dashboardId,
                reason = pageId,
            ) ?: return null
            refreshChecker.remember(bundle)
            // A cached bundle involved no fetch, so its recorded fetch time is 0.
            lastRefreshTimes[bundle.dashboardId] = 0L
            // Unlike fetchPage, this leaves runCompletedSinceRender untouched, so a pending Run
            // flag survives a cache hit.
            mutableState.value = mutableState.value.copy(
                metadata = bundle.renderMetadata(),
                renderSource = FreshnessSource.CACHE,
                error = null,
            )
            return bundle
        }

        /**
         * Reports a view error or a completed render to analytics, each at most once per bundle
         * and page key held in inFlightKeys.
         */
        override fun acknowledgeNotice(report: DashboardViewReport) {
            val bundle = report.bundleId?.let { refreshChecker.latestFor(it) }
            if (report.errorKind != null) {
                // An error is tracked even when no recorded bundle matches the report.
                if (!inFlightKeys.add("error|${report.bundleId}|${report.page}")) return
                analytics.track(
                    AnalyticsEvent.DASHBOARD_RENDER_FAILED,
                    mapOf("reason" to "view", "rule" to report.errorKind, "page" to report.page),
                )
                return
            }
            // A completed render is tracked only for a bundle still held by refreshChecker.
            bundle ?: return
            if (!inFlightKeys.add("draw|${bundle.dashboardId}|${report.page}")) return
            // Bundles that carry a prebuilt bundle are reported as cache renders and all others as
            // fresh.
            val source = if (bundle.hasPrebuiltBundle) FreshnessSource.CACHE else FreshnessSource.FRESH
            analytics.track(
                AnalyticsEvent.DASHBOARD_RENDER_COMPLETED,
                mapOf(
                    "duration_ms" to lastRefreshTimes[bundle.dashboardId],
                    "view_ms" to report.renderMillis,
                    "nodes" to report.nodes,
                    "page" to report.page,
                    "query_count" to bundle.diagnostics.size,
                    "bytes" to bundle.json.size,
                    "dataset_count" to bundle.assets.size,
                    "unavailable_count" to bundle.datasets.size,
                    "render_source" to source.name.lowercase(),
                ),
            )
        }

        override fun findPage(pageId: String): DashboardBundle? =
            refreshChecker.latestFor(pageId)?.takeIf { it.revision == publishedStore.currentManifest()?.artifactHash }

        override fun findHref(pageId: String): String? =
            viewFor(pageId)?.javascript()?.trim()

        override fun findAssetUrl(pageId: String): String? {
            val view = viewFor(pageId) ?: return null
            val css = view.stylesheet()?.trim() ?: return null
            val resolved = DashboardCssValidator.validate(css, resolveSource())
            // The stylesheet is returned only when DashboardCssValidator accepts it for the
            // current availability; otherwise the result is null.
            return css.takeIf { resolved.accepted }
        }

        override suspend fun runActionWithData(
            actionId: String,
            request: DashboardDataActionRequest,
        ): ActionOutcome {
            // Checks run in order: existence, reserved id, data dashboard manifest, then a bundle
            // that still matches the current artifact.
            requireDashboard()
            if (isReservedId(actionId)) return RESERVED_ACTION_ERROR
            val manifest = publishedStore.currentManifest()?.takeIf { it.isDataDashboard }
                ?: return STALE_DATA_MESSAGE
            val current = findPage(request.bundleId) ?: return STALE_DATA_MESSAGE
            // A page not listed in the manifest falls back to the manifest's first page.
            val sourcePage = request.page.takeIf { it in manifest.pages } ?: manifest.pages.first()
            // Parameters beginning with "_ipek_" are removed before they are stored as the return
            // state.
            val returnParameters = request.params.filterKeys { !it.startsWith("_ipek_") }
            // A data revision lease is requested only when the form asks for fresh data.
            val requestedLease = current.declaration?.dataRevision.takeIf { request.freshData }
            return when (
                val outcome = actionDispatcher.submitForm(
                    actionId = actionId,
                    raw = request.fields,
                    intentToken = request.token,
                    dataRevision = requestedLease,
                    returnState = DashboardReturnState(sourcePage, returnParameters),
                )
            ) {
                is DashboardOutcome.Confirm -> ActionOutcome.Confirm(
                    "../confirm/${outcome.intentToken}",
                )
                is DashboardOutcome.Message -> {
                    // When no notice is found, generic text is used and refresh defaults to true.
                    val notice = actionDispatcher.noticeOf(outcome)
                    ActionOutcome.MessageOutcome(
                        title = notice?.title ?: "Action not completed",
                        message = notice?.message ?: "The action could not be completed.",
                        refresh = notice?.refresh ?: true,
                        opensSettings = notice?.opensSettings ?: false,
                    )
                }
                is DashboardOutcome.Redirect -> {
                    val message = outcome.noticeToken?.let { actionDispatcher.findWarning(it)?.message }
                    // Multi-valued state parameters win; otherwise each single parameter value is
                    // wrapped in a one-element list.
                    val targetParameters = outcome.stateParameters
                        ?: outcome.parameters.mapValues { listOf(it.value) }
                    // A redirect to a page missing from the manifest stays on the source page.
                    val targetPage = outcome.page.takeIf { it in manifest.pages } ?: sourcePage
                    // Staying on the source page with the same parameters
                    // needs no navigation.
                    if (targetPage == sourcePage && targetParameters == returnParameters) {
                        ActionOutcome.Done(page = null, params = emptyMap(), notice = message)
                    } else {
                        ActionOutcome.Done(
                            page = targetPage,
                            params = targetParameters.filterKeys { !it.startsWith("_ipek_") },
                            notice = message,
                        )
                    }
                }
            }
        }

        override suspend fun openLink(url: String, pageId: String): ActionOutcome {
            // The first gate requires the bundle recorded for pageId to list this exact url string
            // among its externalLinkHosts.
            val knownLink = findPage(pageId)?.externalLinkHosts?.contains(url) == true
            if (!knownLink) return ActionOutcome.OpenedOutcome(
                opened = false,
                message = "This link is not one of the dashboard’s data links, so it was not opened.",
            )
            // The throttle is consumed only after the known-link check, so rejecting an unknown
            // link does not use up the click.
            if (!throttle.consumeIfFresh()) return ActionOutcome.OpenedOutcome(
                opened = false,
                message = "Ipek opens a dashboard link only right after a click on it. Click the link again.",
            )
            // A string that does not parse as a URI yields null and is rejected below.
            val uri = runCatching { URI(url.trim()) }.getOrNull()
            // Only https URIs with a non-blank host and no user info, which the dispatcher also
            // allows, are opened.
            val allowed = uri != null &&
                uri.scheme.equals("https", ignoreCase = true) &&
                !uri.host.isNullOrBlank() &&
                uri.rawUserInfo == null &&
                actionDispatcher.isAllowedUri(uri)
            if (!allowed || uri == null) return ActionOutcome.OpenedOutcome(
                opened = false,
                message = "This dashboard does not declare that site, so the link was not opened.",
            )
            // A failure to open the browser is reported as not opened rather than thrown.
            return runCatching { actionDispatcher.openUri(uri) }.fold(
                onSuccess = { ActionOutcome.OpenedOutcome(opened = true) },
                onFailure = {
                    ActionOutcome.OpenedOutcome(
                        opened = false,
                        message = "The system browser could not be opened.",
                    )
                },
            )
        }

        /**
         * Checks run in order: existence, reserved id, matching bundle, throttle, id pattern, then
         * a lease when fresh data is requested; only then is a token issued.
         */
        override suspend fun runAction(actionId: String, pageId: String, freshData: Boolean): ActionOutcome {
            requireDashboard()
            if (isReservedId(actionId)) return RESERVED_ACTION_ERROR
            val current = findPage(pageId) ?: return STALE_DATA_MESSAGE
            if (!throttle.consumeIfFresh()) return ActionOutcome.MessageOutcome(
                title = "Action not started",
                message = "Ipek runs a dashboard action only right after a click or key press on it. Click the button again.",
                refresh = false,
                opensSettings = false,
            )
            if (!ID_PATTERN.matches(actionId)) return ActionOutcome.MessageOutcome(
                title = "Action not completed",
                message = "This dashboard action id is invalid.",
                refresh = false,
                opensSettings = false,
            )
            val requestedLease = if (freshData) {
                // Fresh data needs the bundle's data revision; without one the action is refused
                // instead of running on unversioned data.
                current.declaration?.dataRevision
                    ?: return ActionOutcome.MessageOutcome(
                        title = "Action not completed",
                        message = "This action needs fresh Project DB data, but the project has no Project DB yet.",
                        refresh = false,
                        opensSettings = false,
                    )
            } else null
            // The dispatcher issues the token for this action id and optional lease; the caller
            // presents it to carry out the action.
            return ActionOutcome.Token(
                actionDispatcher.issueToken(actionId, requestedLease),
            )
        }

        /** The view of the loaded artifact, or null unless [artifactHash] is
         *  the artifact of the current data dashboard and its view can be
         *  created. */
        private fun viewFor(artifactHash: String): DashboardView? {
            // Returns null unless the dashboard exists, is a data dashboard, its hash equals
            // artifactHash, and the loaded artifact carries that same hash.
            if (!dashboardExists()) return null
            val manifest = publishedStore.currentManifest() ?: return null
            if (!manifest.isDataDashboard || manifest.artifactHash != artifactHash) return null
            val artifact = layoutLoader.loadActive()
                ?.takeIf { it.manifest.artifactHash == manifest.artifactHash } ?: return null
            // A view that cannot be created is treated as absent.
            return runCatching { artifact.createView(false) }.getOrNull()
        }
    }
}
