/*
 * Fetches the visible dashboards from an optional store and returns an empty list when the store
 * is null or the lookup throws.
 */
package com.quameren.desktop.ui.navigation

import com.quameren.desktop.dashboard.DashboardDescriptor
import com.quameren.desktop.dashboard.DashboardCatalogStore
import kotlinx.coroutines.CoroutineScope

internal class DashboardLoader(private val store: DashboardCatalogStore?) {
    suspend fun loadDashboards(scope: CoroutineScope): List<DashboardDescriptor> = runCatching {
        store?.listVisibleDashboards() ?: emptyList()
    }.getOrDefault(emptyList())
}
