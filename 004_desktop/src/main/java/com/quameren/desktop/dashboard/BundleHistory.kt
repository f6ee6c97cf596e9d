package com.quameren.desktop.dashboard

/**
 * Remembers the most recent bundles (bounded, oldest forgotten first) and finds the latest one for a dashboard.
 */
internal class BundleHistory(private val capacity: Int = 2) {
    private val entries = ArrayDeque<DashboardBundle>()

    @Synchronized
    fun remember(bundle: DashboardBundle) {
        entries.addLast(bundle)
        // With the default capacity of 2, a third bundle evicts the oldest one, whichever
        // dashboard it belongs to.
        while (entries.size > capacity) entries.removeFirst()
    }

    /**
     * Searches from the newest entry.
     */
    @Synchronized
    fun latestFor(dashboardId: String): DashboardBundle? = entries.lastOrNull { it.dashboardId == dashboardId }
}
