package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.ViewState
import com.quameren.desktop.datastore.ProjectDbStore

private class RenderDashboardLambda(
        private val session: DashboardSession,
        private val renderer: DashboardRenderer,
        private val store: ProjectDbStore,
    ) {
        suspend fun renderView(view: ViewState): DashboardRenderOutput {
            session.requireAvailable()
            val active = session.runHistory.activeRuntime()
            val trusted = session.manifestStore.latestTrustedManifest()
            // A pending error with no trusted manifest gets the build-and-activate banner below.
            val pendingOnly = session.manifestStore.pendingError() != null && trusted == null
            // A trusted manifest without an active runtime fails here, so the preview only applies
            // when both are absent.
            check(active != null || trusted == null) { "The active dashboard could not be loaded." }
            val fallbackDocument = session.projectionBuilder.fallbackDocument()
            val fallback = if (active == null && trusted == null) fallbackDocument else null
            // Stale is true for the preview or when run history is off.
            val stale = if (fallback == null && session.runHistoryEnabled) {
                session.loadRunHistory("render")
            } else {
                true
            }
            val rendered = if (active == null && fallback != null) {
                // Projection preview, used when there is neither an active runtime nor a trusted manifest.
                fallback.toPage()
            } else {
                val builder = session.dashboardBuilder
                val dir = session.dataDirectory
                val dashboardId = session.dashboardId
                // Reached without an active runtime only when fallbackDocument() gave null;
                // renders the session's own view and fallback source.
                if (active == null) {
                    renderer.renderToFile(
                        dir, dashboardId, session.dashboardView, view, store,
                        session.fallbackSource,
                        SourceResolverB(builder),
                        "../asset/dashboard.css",
                    )
                } else {
                    renderer.renderToFile(
                        dir, dashboardId, active.createView(), view, store,
                        session.backend,
                        SourceResolverA(builder),
                        "../asset/dashboard.css",
                    )
                }
            }
            // The pending-only banner takes precedence over the failed-status banner.
            val banner = when {
                pendingOnly -> rendered.addBanner(
                    "This dashboard must be built and activated on this computer before it can show. Ask your AI to build and activate it."
                )
                session.manifestStore.pendingRecord().pendingStatus == "failed" ->
                    rendered.addBanner(failureMessage(active != null, fallback != null))
                else -> rendered
            }
            // Key comes from the bannered output, before recording and the stale warning.
            session.setRenderKey((banner.validation))
            if (session.isDashboardAvailable()) {
                // A failed record is ignored so the render still returns.
                runCatching { session.operationalStore.recordRender(view, banner, session.currentIdentity()) }
            }
            return session.applyStaleWarning(banner, stale)
        }

        private class SourceResolverA(private val actions: DashboardActions) : (String, Long?) -> String? {
            override fun invoke(viewKey: String, asOf: Long?): String? = actions.issueToken(viewKey, asOf)
        }

        private class SourceResolverB(private val actions: DashboardActions) : (String, Long?) -> String? {
            override fun invoke(viewKey: String, asOf: Long?): String? = actions.issueToken(viewKey, asOf)
        }
    }
