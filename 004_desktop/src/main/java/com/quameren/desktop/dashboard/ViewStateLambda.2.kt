package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.ViewState

private class ViewStateLambda(private val session: DashboardSession) {
        /**
         * The stored render for [view], or null when the dashboard is unavailable or nothing
         * is stored for it.
         */
        suspend fun resolveView(view: ViewState): DashboardRenderOutput? {
            if (!session.isDashboardAvailable()) return null
            // Lookup also depends on the backend and the current identity.
            val cached = session.operationalStore.render(view, session.backend, session.currentIdentity()) ?: return null
            // Only a hit updates the render key; a miss leaves the previous key.
            session.setRenderKey(cached.validation)
            return session.applyStaleWarning(cached)
        }
    }
