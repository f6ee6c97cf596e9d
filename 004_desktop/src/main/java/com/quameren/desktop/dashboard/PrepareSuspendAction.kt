/*
 * Suspending wrapper that asks the session's run coordinator to load a snapshot.
 */
package com.quameren.desktop.dashboard

internal class PrepareSuspendAction(private val session: DashboardSession) {
    suspend fun runSuspend() {
        session.runCoordinator.loadSnapshot()
    }
}
