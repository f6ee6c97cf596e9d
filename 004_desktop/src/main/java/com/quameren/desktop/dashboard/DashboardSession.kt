package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.DashboardView
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.datastore.ProjectDbStore
import java.io.File
import java.net.URI

class DashboardSession(
    private val dataDirectory: File,
    private val manifestStore: ProjectDashboardManifestStore,
    private val runHistory: ProjectDashboardRunHistory,
    private val backend: DashboardCssApprovedBackend,
    private val analytics: AnalyticsTracker,
) {
    /**
     * Serves the active data dashboard to the dashboard view: its shell
     * descriptor, data bundles, form and button actions, and external links.
     * The [projectDb] store supplies the data for bundles.
     */
    inner class DashboardBridge(private val projectDb: ProjectDbStore) : DashboardDataSource {

        /** The shell descriptor of the active data dashboard, or null when the
         *  dashboard is unavailable, is not a data dashboard, its artifact is
         *  not loaded, or its view cannot be created. */
        override fun descriptor(): DashboardDataDescriptor? {
            // Unlike fetchPage, every failure here yields null instead of throwing.
            if (!isDashboardAvailable()) return null
            val manifest = manifestStore.trustedManifest()?.takeIf { it.isDataDashboard() } ?: return null
            val artifact = runHistory.loaded()
                ?.takeIf { it.manifest.artifactHash == manifest.artifactHash } ?: return null
            val view = runCatching { artifact.createView(false) }.getOrNull()
                ?: return null
            // A failed title lookup falls back to a generic title.
            val title = runCatching { DashboardStore(dataDirectory).findDashboard(dashboardId)?.title }
                .getOrNull() ?: "Ipek dashboard"
            // A failed pending dashboard is shown as a notice beside the
            // active dashboard.
            val notice = buildList {
                if (manifestStore.status().pendingStatus == "failed") {
                    add(DashboardShellNotice(
                        failureMessage(true, false)
                    ))
                }
            }
            return DashboardDataDescriptor(
                title = title,
                pages = manifest.pages,
                artifactHash = manifest.artifactHash,
                hasStylesheet = !view.stylesheet().isBlank(),
                hasScript = !view.javascript().isBlank(),
                externalLinkHosts = (manifest.evidenceLinkHosts + manifest.publication?.externalLinkHosts.orEmpty())
                    .distinct(),
                surface = "app",
                hasRenderCapability = true,
                shellNotices = notice,
                isDataDashboard = true,
            )
        }

        override suspend fun fetchPage(): DashboardBundle {
            requireAvailable()
            val manifest = manifestStore.trustedManifest()?.takeIf { it.isDataDashboard() }
                ?: throw DashboardException("This dashboard is not a data dashboard.")
            val artifact = runHistory.loaded()
                ?.takeIf { it.manifest.artifactHash == manifest.artifactHash }
                ?: throw DashboardException(
                    "The active dashboard could not be loaded. Rebuild and activate it."
                )
            val view = runCatching { artifact.createView() }
                .getOrElse { error ->
                    throw DashboardException(
                        error.message ?: "The dashboard settings are incomplete.",
                        error,
                    )
                }
            // Timing starts before the history refresh, so the recorded duration covers the
            // refresh and the bundle build.
            val started = System.nanoTime()
            // A failed history refresh does not stop the render. The bundle is built from the last
            // available data, with a warning attached.
            val refreshed = loadRunHistory("render")
            val freshness = if (refreshed) emptyList() else listOf(
                "Run and Automation history could not refresh. Showing the last available dashboard data.",
            )
            val bundle = dataService.buildBundle(
                dataDirectory = dataDirectory,
                dashboardId = dashboardId,
                view = view,
                pages = manifest.pages,
                artifactHash = manifest.artifactHash,
                projectDb = projectDb,
                backend = backend,
                validContinuity = true,
                freshnessWarnings = freshness,
            )
            // The counter, timings, state and last-good cache are updated only after the bundle is
            // built. An exception from buildBundle leaves all of them unchanged.
            retryCounter.remember(bundle)
            // Elapsed time is converted from nanoseconds to whole milliseconds, truncating. For
            // example, 2_500_000 ns gives 2 ms. The floor at zero keeps a negative difference out
            // of the analytics value.
            lastRefreshTimes[bundle.dashboardId] = ((System.nanoTime() - started).coerceAtLeast(0L)) / 1_000_000L
            // A fresh render clears runCompletedSinceRender. The cached path in lookupPage leaves
            // it untouched.
            stateFlow.value = stateFlow.value.copy(
                metadata = bundle.renderMetadata,
                renderSource = FreshnessSource.FRESH,
                runCompletedSinceRender = false,
                error = null,
            )
            lastGoodData.remember(bundle, lastGoodKey(manifest))
            return bundle
        }

        /** A cached bundle for the current data dashboard's artifact and the
         *  given page, or null when none is cached. */
        override fun lookupPage(pageId: String): DashboardBundle? {
            if (!isDashboardAvailable()) return null
            val manifest = manifestStore.trustedManifest()?.takeIf { it.isDataDashboard() }
                ?: return null
            val bundle = lastGoodData.lookup(
                artifactHash = manifest.artifactHash,
                dataKey = lastGoodKey(manifest),
                options = DashboardDataService.defaultOptions(),
                pageId = pageId,
            ) ?: return null
            retryCounter.remember(bundle)
            // A cached bundle records a refresh time of zero, because nothing was rebuilt.
            lastRefreshTimes[bundle.dashboardId] = 0L
            stateFlow.value = stateFlow.value.copy(
                metadata = bundle.renderMetadata,
                renderSource = FreshnessSource.CACHE,
                error = null,
            )
            return bundle
        }

        override fun acknowledgeNotice(report: DashboardViewReport) {
            val bundle = report.bundleId?.let { retryCounter.latestFor(it) }
            if (report.errorKind != null) {
                // A key already recorded is not tracked again, so each bundle and page pair
                // reports a view error at most once. The bundle id goes into the key as given,
                // including a null id.
                if (!inFlightKeys.add("error|${report.bundleId}|${report.page}")) return
                analytics.track(
                    AnalyticsEvent.DASHBOARD_RENDER_FAILED,
                    mapOf("reason" to "view", "rule" to report.errorKind, "page" to report.page),
                )
                return
            }
            bundle ?: return
            // Completed renders are deduplicated the same way, by dashboard id and page, so
            // repeated draw reports send one event.
            if (!inFlightKeys.add("draw|${bundle.dashboardId}|${report.page}")) return
            val source = if (bundle.hasBundle) FreshnessSource.CACHE else FreshnessSource.FRESH
            analytics.track(
                AnalyticsEvent.DASHBOARD_RENDER_COMPLETED,
                mapOf(
                    "duration_ms" to lastRefreshTimes[bundle.dashboardId],
                    "view_ms" to report.renderMillis,
                    "nodes" to report.nodes,
                    "page" to report.page,
                    "query_count" to bundle.diagnostics.size,
                    "bytes" to bundle.byteSize,
                    "dataset_count" to bundle.assets.size,
                    "unavailable_count" to bundle.datasets.size,
                    "render_source" to source.name.lowercase(),
                ),
            )
        }

        /**
         * A remembered bundle counts only while its revision equals artifactHashOf. Any other
         * bundle is treated as absent, and callers answer with staleDataError.
         */
        override fun findPage(pageId: String): DashboardBundle? =
            retryCounter.latestFor(pageId)?.takeIf { it.revision == artifactHashOf }

        override fun findHref(pageId: String): String? =
            viewFor(pageId)?.javascript()?.trim()

        override fun findAssetUrl(pageId: String): String? {
            val view = viewFor(pageId) ?: return null
            val css = view.stylesheet()?.trim() ?: return null
            val resolved = DashboardCssValidator.validate(css, backend)
            // The stylesheet is returned only when the validator accepts it for this backend.
            // Otherwise the result is null.
            return css.takeIf { resolved.isValid }
        }

        override suspend fun runActionWithData(
            actionId: String,
            request: DashboardDataActionRequest,
        ): ActionOutcome {
            requireAvailable()
            if (checkReserved(actionId)) return reservedActionError
            val manifest = manifestStore.trustedManifest()?.takeIf { it.isDataDashboard() }
                ?: return staleDataError
            val current = findPage(request.bundleId) ?: return staleDataError
            // A page outside the manifest falls back to the first page. first() throws when the
            // manifest has no pages.
            val sourcePage = request.page.takeIf { it in manifest.pages } ?: manifest.pages.first()
            // Parameters with the _ipek_ prefix are never carried into the return state.
            val returnParameters = request.params.filterKeys { !it.startsWith("_ipek_") }
            // A data revision is requested only when the request asks for fresh data. Otherwise it
            // is null.
            val requestedLease = current.declaration?.dataRevision.takeIf { request.freshData }
            return when (
                val outcome = dashboardBuilder.submitForm(
                    actionId = actionId,
                    raw = request.fields,
                    intentToken = request.token,
                    dataRevision = requestedLease,
                    returnState = DashboardReturnState(sourcePage, returnParameters),
                )
            ) {
                is DashboardOutcome.Confirm -> ActionOutcome.ConfirmOutcome(
                    "../confirm/${outcome.intentToken}",
                )
                is DashboardOutcome.Message -> {
                    val notice = dashboardBuilder.noticeOf(outcome)
                    ActionOutcome.MessageOutcome(
                        title = notice?.title ?: "Action not completed",
                        message = notice?.message ?: "The action could not be completed.",
                        refresh = notice?.refresh ?: true,
                        opensSettings = notice?.opensSettings ?: false,
                    )
                }
                is DashboardOutcome.Redirect -> {
                    val message = outcome.noticeToken?.let { dashboardBuilder.findWarning(it)?.message }
                    val targetParameters = outcome.stateParameters
                        ?: outcome.parameters.mapValues { listOf(it.value) }
                    // A redirect to a page the manifest does not list stays on the source page.
                    val targetPage = outcome.page.takeIf { it in manifest.pages } ?: sourcePage
                    // Staying on the source page with the same parameters
                    // needs no navigation.
                    if (targetPage == sourcePage && targetParameters == returnParameters) {
                        ActionOutcome.DoneOutcome(page = null, parameters = emptyMap(), message = message)
                    } else {
                        ActionOutcome.DoneOutcome(
                            page = targetPage,
                            parameters = targetParameters.filterKeys { !it.startsWith("_ipek_") },
                            message = message,
                        )
                    }
                }
            }
        }

        override suspend fun openLink(url: String, pageId: String): ActionOutcome {
            // The URL must appear in the bundle's externalLinkHosts exactly as given, and this is
            // checked before the click check.
            val knownLink = findPage(pageId)?.externalLinkHosts?.contains(url) == true
            if (!knownLink) return ActionOutcome.OpenedOutcome(
                opened = false,
                message = "This link is not one of the dashboard’s data links, so it was not opened.",
            )
            if (!throttle.hasRecentGesture()) return ActionOutcome.OpenedOutcome(
                opened = false,
                message = "Ipek opens a dashboard link only right after a click on it. Click the link again.",
            )
            // A string that URI cannot parse becomes null and is rejected below. Surrounding
            // whitespace is trimmed first.
            val uri = runCatching { URI(url.trim()) }.getOrNull()
            val allowed = uri != null &&
                uri.scheme.equals("https", ignoreCase = true) &&
                !uri.host.isNullOrBlank() &&
                uri.rawUserInfo == null &&
                dashboardBuilder.isAllowedUri(uri)
            // The null check also lets uri be used as non-null in the call below.
            if (!allowed || uri == null) return ActionOutcome.OpenedOutcome(
                opened = false,
                message = "This dashboard does not declare that site, so the link was not opened.",
            )
            // A failure to open the browser is returned as an outcome rather than thrown.
            return runCatching { dashboardBuilder.openUri(uri) }.fold(
                onSuccess = { ActionOutcome.OpenedOutcome(opened = true) },
                onFailure = {
                    ActionOutcome.OpenedOutcome(
                        opened = false,
                        message = "The system browser could not be opened.",
                    )
                },
            )
        }

        override suspend fun runAction(actionId: String, pageId: String, freshData: Boolean): ActionOutcome {
            requireAvailable()
            if (checkReserved(actionId)) return reservedActionError
            val current = findPage(pageId) ?: return staleDataError
            // The order is: reserved id, stale bundle, recent gesture, then id format. A click on
            // a stale page reports stale data even without a gesture.
            if (!throttle.hasRecentGesture()) return ActionOutcome.MessageOutcome(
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
            // An action that needs fresh data but has no data revision gets a message instead of a
            // token.
            val requestedLease = if (freshData) {
                current.declaration?.dataRevision
                    ?: return ActionOutcome.MessageOutcome(
                        title = "Action not completed",
                        message = "This action needs fresh Project DB data, but the project has no Project DB yet.",
                        refresh = false,
                        opensSettings = false,
                    )
            } else null
            return ActionOutcome.TokenOutcome(
                dashboardBuilder.issueToken(actionId, requestedLease),
            )
        }

        /** The view of the loaded artifact, or null unless [artifactHash] is
         *  the artifact of the current data dashboard and its view can be
         *  created. */
        private fun viewFor(artifactHash: String): DashboardView? {
            if (!isDashboardAvailable()) return null
            val manifest = manifestStore.trustedManifest() ?: return null
            // The argument must equal the current data dashboard's artifact hash. Any other value
            // yields null.
            if (!manifest.isDataDashboard() || manifest.artifactHash != artifactHash) return null
            val artifact = runHistory.loaded()
                ?.takeIf { it.manifest.artifactHash == manifest.artifactHash } ?: return null
            return runCatching { artifact.createView(false) }.getOrNull()
        }
    }
}
