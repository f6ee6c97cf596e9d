package com.quameren.desktop.dashboard

import kotlinx.coroutines.CoroutineScope

class LoaderScope(
    private val source: DashboardDataSource,
) {
    /**
     * Suspends until fetchPage returns, and any exception from it reaches the caller.
     */
    suspend fun runOnScope(scope: CoroutineScope): DashboardBundle {
        return source.fetchPage()
    }
}
