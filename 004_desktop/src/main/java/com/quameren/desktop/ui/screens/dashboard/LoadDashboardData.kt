package com.quameren.desktop.ui.screens.dashboard

import androidx.compose.runtime.MutableState
import com.quameren.desktop.dashboard.DashboardSession
import com.quameren.desktop.dashboard.HostedDashboardDestination
import com.quameren.desktop.dashboard.HostedDashboardRelease
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Reloads the hosted destinations and the releases of the selected one ([selectDestinationId], or
 * the first destination when it is null or gone). The publish dialog hands its signed-in flag as
 * [loading]: a successful listing sets it. A failure leaves the lists and that flag as they were
 * and shows its message in [versionText]; [busy] is set while the load runs and ends either way.
 */
internal suspend fun loadDashboardData(
    dashboard: DashboardSession,
    loading: MutableState<Boolean>,
    destinations: MutableState<List<HostedDashboardDestination>>,
    versionText: MutableState<String?>,
    releases: MutableState<List<HostedDashboardRelease>>,
    busy: MutableState<Boolean>,
    selectDestinationId: String?,
) {
    withContext(Dispatchers.Main) { busy.value = true }
    try {
        val found = dashboard.scheduler.listDestinations()
        val selected = found.firstOrNull { it.destinationId == selectDestinationId } ?: found.firstOrNull()
        val loaded = selected?.let { dashboard.scheduler.listReleases(it.destinationId) }.orEmpty()
        withContext(Dispatchers.Main) {
            destinations.value = found
            releases.value = loaded
            loading.value = true
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        withContext(Dispatchers.Main) {
            versionText.value = error.message ?: "Hosted dashboards could not be loaded."
        }
    } finally {
        withContext(NonCancellable + Dispatchers.Main) {
            busy.value = false
        }
    }
}
