/*
 * Holds the session and prepares its automation only when runSuspend is called from a coroutine.
 */
package com.quameren.desktop.ui.screens.dashboard

import com.quameren.desktop.dashboard.DashboardProjectSession

internal class LoadProjectLambda(
    private val session: DashboardProjectSession,
) {
    suspend fun runSuspend() {
        session.automation.prepare()
    }
}
