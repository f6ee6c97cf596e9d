/*
 * Wraps either route dependencies with a view state or a dashboard session: runOnScope renders the
 * state, and resolveView reads a stored render. Each method needs the fields its constructor sets,
 * or !! throws.
 */
package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.ViewState

import kotlinx.coroutines.CoroutineScope

internal class ViewStateLambda(
    private val runner: DashboardRouteDependencies?,
    private val state: ViewState?,
    private val session: DashboardSession?,
) {
    constructor(runner: DashboardRouteDependencies, state: ViewState?) : this(runner, state, null)

    constructor(session: DashboardSession) : this(null, null, session)

    suspend fun runOnScope(scope: CoroutineScope): DashboardRenderOutput = runner!!.render(state!!)

        /**
         * The stored render for [view], or null when the dashboard is unavailable or nothing
         * is stored for it.
         */
        suspend fun resolveView(view: ViewState): DashboardRenderOutput? {
            val session = session!!
            if (!session.dashboardExists()) return null
            // The lookup is keyed by the view, the resolved source and the artifact hash; a miss
            // returns null.
            val cached = session.operationalProjection.read(view, session.resolveSource(), session.resolveArtifactHash()) ?: return null
            session.setRenderKey(cached)
            return session.withStaleWarning(cached)
        }
    }
