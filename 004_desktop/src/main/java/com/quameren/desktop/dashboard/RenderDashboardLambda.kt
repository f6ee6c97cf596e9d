/*
 * Renders a dashboard view from the active layout, the bundled view or a cached projection
 * preview. After requiring the dashboard, renderView picks a source, renders it with a
 * token-issuing resolver and adds any build notice. It then records the render key, writes the
 * operational projection and attaches a stale warning.
 */
package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.ViewState
import com.quameren.desktop.datastore.ProjectDbStore

internal class RenderDashboardLambda(
        private val session: DashboardSession,
        private val renderer: DashboardRenderer,
        private val store: ProjectDbStore,
    ) {
        suspend fun renderView(view: ViewState): DashboardRenderOutput {
            session.requireDashboard()
            val active = session.layoutLoader.loadActive()
            val trusted = session.publishedStore.currentManifest()
            // True when a build message is pending but no trusted manifest exists; it selects the
            // activation notice below.
            val pendingOnly = session.publishedStore.buildState().pendingMessage != null && trusted == null
            // A trusted manifest without a loadable active layout fails; with neither present,
            // rendering continues.
            check(active != null || trusted == null) { "The active dashboard could not be loaded." }
            val fallbackDocument = session.projectionCache.readPreview()
            // The preview applies only when both the active layout and the trusted manifest are
            // null.
            val fallback = if (active == null && trusted == null) fallbackDocument else null
            // Using the preview or an unavailable session forces stale to true; otherwise the run
            // check decides.
            val stale = if (fallback == null && session.isAvailable()) {
                session.checkRunsAvailable("render")
            } else {
                true
            }
            val rendered = if (active == null && fallback != null) {
                // Projection preview, used when there is neither an active runtime nor a trusted manifest.
                fallback.toPage()
            } else {
                val builder = session.actionDispatcher
                val dir = session.dataDirectory
                val dashboardId = session.dashboardId
                // Reached only when the trusted manifest is null and no preview exists, so the
                // bundled view renders.
                if (active == null) {
                    renderer.renderToFile(
                        dir, dashboardId, session.bundledView, view, store,
                        session.fallbackSource,
                        SourceResolverB(builder),
                        "../asset/dashboard.css",
                    )
                } else {
                    renderer.renderToFile(
                        dir, dashboardId, active.createView(), view, store,
                        session.resolveSource(),
                        SourceResolverA(builder),
                        "../asset/dashboard.css",
                    )
                }
            }
            // The pending notice wins over the failed one; a null from withNotice keeps the page
            // without a banner.
            val banner = when {
                pendingOnly -> rendered.withNotice(
                    "This dashboard must be built and activated on this computer before it can show. Ask your AI to build and activate it."
                ) ?: rendered
                session.publishedStore.buildState().pendingStatus == "failed" ->
                    rendered.withNotice(failureMessage(active != null, fallback != null)) ?: rendered
                else -> rendered
            }
            session.setRenderKey(banner)
            if (session.dashboardExists()) {
                // runCatching swallows projection write failures so they never fail the render.
                runCatching { session.operationalProjection.write(view, banner, session.resolveArtifactHash()) }
            }
            return session.withStaleWarning(banner, stale)
        }

        private class SourceResolverA(private val actions: DashboardActions) : (String, Long) -> String {
            override fun invoke(viewKey: String, asOf: Long): String = actions.issueToken(viewKey, asOf)
        }

        private class SourceResolverB(private val actions: DashboardActions) : (String, Long) -> String {
            override fun invoke(viewKey: String, asOf: Long): String = actions.issueToken(viewKey, asOf)
        }
    }
