package com.quameren.desktop.ui.navigation

import com.quameren.desktop.dashboard.DashboardDescriptor
import com.quameren.desktop.dashboard.DashboardStore2
import kotlinx.coroutines.CoroutineScope

internal class DashboardLoader(private val store: DashboardStore2?) {
    /**
     * A null store or any exception from listing yields an empty list.
     */
    suspend fun loadDashboards(scope: CoroutineScope): List<DashboardDescriptor> = runCatching {
        store?.listVisibleDashboards() ?: emptyList()
    }.getOrDefault(emptyList())
}
