package com.quameren.desktop.dashboard

/** Looks up fallback data for a failure message. */
internal class DataLoadLambda(
    private val dataSource: DashboardDataSource,
    private val message: String,
) {
    /**
     * Null means no fallback matched; the caller then responds 500.
     */
    fun runSuspend(): DashboardData? = dataSource.lookupPage(message)
}
