package com.quameren.desktop.dashboard

import kotlinx.coroutines.CoroutineScope

class LoaderScope(
    private val source: DashboardDataSource,
) {
    /**
     * Suspends until fetchPage returns, and any exception from it reaches the caller. A source
     * with no page yet fails with a message the viewer can read.
     */
    suspend fun runOnScope(scope: CoroutineScope): DashboardBundle {
        return source.fetchPage() ?: throw DashboardException("This dashboard has no data yet.")
    }
}
