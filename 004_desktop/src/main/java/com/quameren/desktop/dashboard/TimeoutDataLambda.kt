package com.quameren.desktop.dashboard

import kotlinx.coroutines.withTimeout

/** The 15s gate around a running data call. */
internal class TimeoutDataLambda(private val dataSource: DashboardDataSource) {
    /**
     * Past 15 seconds this throws TimeoutCancellationException, which the route handler answers.
     */
    suspend fun runSuspend(): DashboardData =
        withTimeout(15_000L) { LoaderScope(dataSource).runOnScope(this) }
}
